/*
 * Builds each outgoing frame by putting a 7-byte ADTS header in front of the encoded buffer. The
 * header comes from the sample-rate index, channel count and profile fixed at construction. start
 * and stop do nothing, so write does all the work, and its array is what gets streamed.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Streams AAC as ADTS frames: each encoded buffer gets a 7-byte header (no CRC).
 */
public final class AacDecoder implements AudioDecoder {
    /**
     * A rate's position in this table is its ADTS sample-rate index, so 44100 is at index 4.
     */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final int sampleRateIndex;
    private final int channelCount;
    // The MPEG-4 audio object type (2: AAC LC).
    private final int profile;

    public AacDecoder(int sampleRate, int channelCount, int profile) {
        int index = 0;
        while (index < RATES.length && RATES[index] != sampleRate) {
            index++;
        }
        if (index == RATES.length) {
            throw new IllegalArgumentException("ADTS has no sample rate " + sampleRate);
        }
        this.sampleRateIndex = index;
        this.channelCount = channelCount;
        this.profile = profile;
    }

    @Override
    public void start(MediaFormat format) {
    }

    @Override
    public byte[] write(ByteBuffer data, MediaCodec.BufferInfo info) {
        // The codec config goes in no frame: the header carries what the decoder needs.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return null;
        }
        int length = 7 + data.remaining();
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        // Sync word end, MPEG-4, layer 0, no CRC
        frame[1] = (byte) 0xF1;
        // Holds two profile bits (profile - 1, so AAC LC 2 gives 1), four rate-index bits and the
        // top channel bit: 44100 Hz stereo LC gives 0x50.
        frame[2] = (byte) (((profile - 1) << 6) | (sampleRateIndex << 2) | (channelCount >> 2));
        // The 13-bit frame length, header included, is split over bytes 3 to 5: a 371-byte payload
        // gives 378, so byte 3 is 0x80, byte 4 is 0x2F and byte 5 is 0x5F.
        frame[3] = (byte) (((channelCount & 3) << 6) | (length >> 11));
        frame[4] = (byte) (length >> 3);
        // Buffer fullness 0x7FF (variable rate), one raw block
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        // Reading moves data's position past the payload, so the buffer is used up.
        data.get(frame, 7, length - 7);
        return frame;
    }

    @Override
    public void stop() {
    }
}
