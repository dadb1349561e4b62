/*
 * Field numbers map to lowercase base-36 strings, so 36 gives "10".
 */
package unnamed;

public final class MediaUtil {

    // The bundle key for a field number: the number in base 36, e.g. 10 gives "a".
    public static String keyForField(int field) {
        return Integer.toString(field, Character.MAX_RADIX);
    }
}
