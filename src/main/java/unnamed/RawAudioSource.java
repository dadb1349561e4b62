/*
 * Passes raw PCM through unchanged. start opens the file when a path is given. Each write copies
 * the buffer's remaining bytes, then either writes them to the file or returns them so the caller
 * can stream them. stop closes the file if one was opened.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Raw PCM as read: to the file, or to the stream when there is no path.
 */
public final class RawAudioSource implements AudioDecoder {
    private final String path;
    private FileOutputStream out;

    public RawAudioSource(String path) {
        this.path = path;
    }

    @Override
    public void start(MediaFormat format) throws IOException {
        // The format is not needed, since the bytes are written exactly as they arrive.
        if (path != null) {
            out = new FileOutputStream(path);
        }
    }

    @Override
    public byte[] write(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
        // Consumes the buffer's remaining bytes in both modes.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        if (out == null) {
            return bytes;
        }
        out.write(bytes);
        // Returning null tells the caller there is nothing to stream.
        return null;
    }

    @Override
    public void stop() throws IOException {
        if (out != null) {
            out.close();
        }
    }
}
