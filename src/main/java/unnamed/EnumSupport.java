/*
 * Returns an enum constant's declaration position, counted from 0; a null value throws.
 */
package unnamed;

public final class EnumSupport {
    public static int ordinalOf(Enum<?> value) {
        return value.ordinal();
    }
}
