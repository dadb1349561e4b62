/*
 * Boxes an int array into a new mutable list; an empty array gives an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ArraySupport {
    // The values in order, boxed.
    public static List<Integer> asList(int[] values) {
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
