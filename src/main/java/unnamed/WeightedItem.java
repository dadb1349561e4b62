/*
 * Holds one candidate for a weighted pick as three final fields that the constructor sets once and
 * nothing changes afterwards.
 */
package unnamed;

/**
 * A candidate for a weighted pick: a lower priority value wins, weight sets the odds in its group.
 */
public final class WeightedItem {

    public final String location;
    public final int priority;
    public final int weight;

    public WeightedItem(String location, int priority, int weight) {
        this.location = location;
        this.priority = priority;
        this.weight = weight;
    }
}
