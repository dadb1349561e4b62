/*
 * A mutable holder for a position in microseconds, set directly as a field.
 */
package unnamed;

/**
 * Collects the values a PositionKey is built from.
 */
public final class PositionBuilder {
    public long positionUs;
}
