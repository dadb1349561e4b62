/*
 * Small static helpers for clamping and for equality that accepts null.
 */
package unnamed;

public final class Util {

    public static int constrainValue(int value, int min, int max) {
        // For example, with 0 and 10, a value of 15 gives 10 and -3 gives 0; when min exceeds max
        // the result is always min.
        return Math.max(min, Math.min(value, max));
    }

    // Null-safe equality: two nulls are equal, a null equals nothing else.
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
