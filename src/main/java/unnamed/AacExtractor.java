/*
 * Feeds encoded buffers into one MediaMuxer track. start adds the track and starts the muxer,
 * write appends samples and never returns stream bytes, and stop finishes and releases the muxer.
 * Calls must come in that order.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded audio to a file through MediaMuxer. The muxer starts once the encoder's output
 * format is known.
 */
public final class AacExtractor implements AudioDecoder {
    private final MediaMuxer muxer;
    // Codec config buffers are left out of the samples (the track format carries them).
    private final boolean skipConfig;
    /**
     * Stays -1 until start adds the track; stop uses it to tell whether the muxer was started.
     */
    private int track = -1;

    // outputFormat: a MediaMuxer.OutputFormat (0: MPEG-4)
    public AacExtractor(int outputFormat, String path, boolean skipConfig) throws IOException {
        this.muxer = new MediaMuxer(path, outputFormat);
        this.skipConfig = skipConfig;
    }

    @Override
    public void start(MediaFormat format) {
        track = muxer.addTrack(format);
        muxer.start();
    }

    @Override
    public byte[] write(ByteBuffer data, MediaCodec.BufferInfo info) {
        // With skipConfig false every buffer is written, config buffers included.
        if (!skipConfig || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            muxer.writeSampleData(track, data, info);
        }
        return null;
    }

    @Override
    public void stop() {
        // A muxer never started has nothing to finish.
        if (track >= 0) {
            muxer.stop();
        }
        // Release runs whether or not the muxer was started.
        muxer.release();
    }
}
