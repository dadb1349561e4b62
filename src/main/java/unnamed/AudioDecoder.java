/*
 * A sink is driven by start, then write for each encoded buffer, then stop. write's result decides
 * whether a buffer becomes stream bytes, as in AacDecoder, or is kept by the sink, as in
 * AacExtractor.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where recorded audio goes: a file, or the record events stream.
 */
public interface AudioDecoder {
    // Called once, before the first write, with the format of the data written.
    void start(MediaFormat format) throws IOException;

    // Takes data's remaining bytes; returns the bytes to send on the stream, or null.
    byte[] write(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException;

    void stop() throws IOException;
}
