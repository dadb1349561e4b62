/*
 * Writes incoming PCM into a WAV file. start reads the rate and channel count from the format,
 * empties the file and writes a provisional header. Each write appends a buffer and adds its
 * length to dataSize. stop seeks back to the start, writes the header again with the final count,
 * and closes the file. write always returns null, so no bytes go to a stream.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A WAV file of 16-bit PCM: a 44-byte RIFF header, rewritten with the final sizes at stop, then
 * the samples.
 */
public final class RawAudioExtractor implements AudioDecoder {
    private final String path;
    // Bytes per sample frame (all channels)
    private final int frameSize;
    /**
     * Opened by start; write and stop rely on start having run first.
     */
    private RandomAccessFile file;
    private int sampleRate;
    private int channelCount;
    private int dataSize;

    public RawAudioExtractor(String path, int frameSize) {
        this.path = path;
        this.frameSize = frameSize;
    }

    @Override
    public void start(MediaFormat format) throws IOException {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        file = new RandomAccessFile(path, "rw");
        // Truncating drops any longer earlier file, whose trailing bytes would otherwise remain
        // after the new samples.
        file.setLength(0);
        file.write(header());
    }

    @Override
    public byte[] write(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
        int size = data.remaining();
        byte[] bytes = new byte[size];
        data.get(bytes);
        file.write(bytes);
        // Counts the sample bytes only, which is the size that both header fields are derived
        // from.
        dataSize += size;
        return null;
    }

    @Override
    public void stop() throws IOException {
        file.seek(0);
        file.write(header());
        file.close();
    }

    private byte[] header() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size covers everything after its own field: 36 header bytes plus the data, so
        // 1000 data bytes give 1036.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // fmt chunk: PCM (1), channels, rate, byte rate, block align, bits per sample
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channelCount)
                .putInt(sampleRate).putInt(sampleRate * frameSize).putShort((short) frameSize)
                .putShort((short) (frameSize / channelCount * 8));
        // For example, 44100 Hz stereo with frameSize 4 gives byte rate 176400, block align 4 and
        // 4 / 2 * 8 = 16 bits per sample.
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
