/*
 * Sorts weighted items by ascending priority, whatever kind the comparator was built with.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders weighted items by priority, lower value first.
 */
public final class WeightComparator implements Comparator<WeightedItem> {

    // 1: by priority
    public final int kind;

    public WeightComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(WeightedItem a, WeightedItem b) {
        // Integer.compare avoids the overflow that subtracting priorities could cause: priority 1
        // against 3 is negative, so 1 sorts first.
        return Integer.compare(a.priority, b.priority);
    }
}
