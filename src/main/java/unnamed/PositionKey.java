/*
 * Wraps one position in microseconds as a value key: two keys are equal exactly when positionUs
 * matches, and the hash folds the 64-bit value into an int.
 */
package unnamed;

public class PositionKey {

    static {
        // Class loading builds one key from a fresh builder and calls keyForField for fields 0
        // through 6, keeping none of the results.
        PositionBuilder builder = new PositionBuilder();
        new PositionKey(builder);
        MediaUtil.keyForField(0);
        MediaUtil.keyForField(1);
        MediaUtil.keyForField(2);
        MediaUtil.keyForField(3);
        MediaUtil.keyForField(4);
        MediaUtil.keyForField(5);
        MediaUtil.keyForField(6);
    }

    public final long positionUs;

    public PositionKey(PositionBuilder builder) {
        positionUs = builder.positionUs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PositionKey)) return false;
        PositionKey other = (PositionKey) obj;
        return positionUs == other.positionUs;
    }

    @Override
    public final int hashCode() {
        // The cast applies to the xor before the int multiply, which may wrap; positionUs 2^32 + 1
        // folds to 1 and hashes to 29791.
        return (int) (positionUs ^ (positionUs >>> 32)) * 29791;
    }

}
