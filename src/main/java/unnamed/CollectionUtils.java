/*
 * Small map and list helpers; mapOf builds an insertion-ordered map sized by mapCapacity and
 * filled by putAll.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class CollectionUtils {

    // The initial capacity at which a hash map holds expectedSize entries without rehashing.
    public static int mapCapacity(int expectedSize) {
        // Below 3 this adds one spare slot; otherwise it is size over the 0.75 load factor plus
        // one, so 12 gives 17; from 2^30 up it is the largest int.
        if (expectedSize < 3) return expectedSize + 1;
        if (expectedSize < (1 << 30)) return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }

    public static void putAll(Map map, KeyValue[] entries) {
        // A later entry with an equal key overwrites an earlier one.
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
    }

    // Keeps the entries in the order given.
    public static LinkedHashMap mapOf(KeyValue... entries) {
        LinkedHashMap map = new LinkedHashMap<>(mapCapacity(entries.length));
        putAll(map, entries);
        return map;
    }

    public static Object firstOrDefault(List list, Object defaultValue) {
        return list.isEmpty() ? defaultValue : list.get(0);
    }

    public static Object last(List list) {
        // An empty list throws instead of returning null.
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(list.size() - 1);
    }
}
