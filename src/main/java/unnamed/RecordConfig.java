/*
 * Immutable settings for one recording. Recorder.start reads them, and StartTask rebuilds them
 * with a null path when the audio is to be streamed.
 */
package unnamed;

import android.media.AudioDeviceInfo;

/**
 * One start or startStream call's settings.
 */
public final class RecordConfig {
    // null: the audio goes to the record events stream
    public final String path;
    public final String encoder;
    public final int bitRate;
    public final int sampleRate;
    /**
     * Recorder treats 1 as mono and any other value as stereo, and sizes each frame at numChannels
     * * 2 bytes.
     */
    public final int numChannels;
    // null: the default input
    public final AudioDeviceInfo device;
    public final boolean useLegacy;

    public RecordConfig(String path, String encoder, int bitRate, int sampleRate, int numChannels,
            AudioDeviceInfo device, boolean useLegacy) {
        this.path = path;
        this.encoder = encoder;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        this.device = device;
        this.useLegacy = useLegacy;
    }
}
