/*
 * Immutable request handed to a format handler, which checks it with isCompatible and turns it
 * into a MediaFormat; nothing here validates the numbers.
 */
package unnamed;

/**
 * What a format handler is asked to encode. profile is null for raw PCM.
 */
public final class AudioConfig {
    public final AacProfile profile;
    public final int sampleRate;
    public final int channelCount;
    public final int bitRate;

    public AudioConfig(AacProfile profile, int sampleRate, int channelCount, int bitRate) {
        this.profile = profile;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitRate = bitRate;
    }
}
