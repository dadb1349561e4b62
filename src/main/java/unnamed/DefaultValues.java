/*
 * Holds one shared MessageCodec, which EventStream uses to encode events.
 */
package unnamed;

public final class DefaultValues {
    public static final MessageCodec methodCodec = new MessageCodec();
}
