/*
 * Returns the collection's size; a null collection throws NullPointerException.
 */
package unnamed;

import java.util.Collection;

public final class IterableSupport {
    public static int sizeOf(Collection<?> items) {
        return items.size();
    }
}
