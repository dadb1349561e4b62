/*
 * A format is named by mimeType, checked with isCompatible, described by createMediaFormat and
 * given a sink by createDecoder. Subclasses supply everything except the channel check.
 */
package unnamed;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * Describes one output format: whether a config fits it, its MediaFormat and where it is written.
 */
public abstract class BaseFormatHandler {
    // The output for audio of this format, written to path (null: the stream), or null.
    public abstract AudioDecoder createDecoder(MediaFormat mf, String path) throws IOException;

    public abstract MediaFormat createMediaFormat(AudioConfig conf);

    public abstract String mimeType();

    // Mono and stereo only.
    public boolean isCompatible(AudioConfig conf) {
        return conf.channelCount == 1 || conf.channelCount == 2;
    }
}
