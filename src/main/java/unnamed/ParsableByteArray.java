/*
 * Wraps a reusable byte buffer with a read cursor. Readers move position forward one byte at a
 * time and assemble multi-byte values most significant byte first. limit marks where valid data
 * ends, and bytesLeft is how a caller knows how much remains, since the reads themselves go by
 * position alone.
 */
package unnamed;

import java.util.Arrays;

/**
 * A byte array read from a position up to a limit, big-endian.
 */
public final class ParsableByteArray {

    public byte[] data = new byte[0];
    public int position;
    public int limit;

    /**
     * Takes the array as given, not a copy, and starts reading from its first byte.
     */
    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        position = 0;
    }

    // Keeps the array when it holds limit bytes already.
    public void reset(int limit) {
        // For example, a 10-byte array reset to 20 gets a fresh 20-byte array, while a reset to 5
        // keeps the old bytes and sets limit 5 and position 0.
        reset(data.length < limit ? new byte[limit] : data, limit);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    // Grows the array to at least capacity bytes, keeping its contents.
    public void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            // The added bytes are zeros; position and limit stay as they were.
            data = Arrays.copyOf(data, capacity);
        }
    }

    public int readUnsignedByte() {
        // Masking gives 0 to 255 instead of the signed byte value.
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        // The first byte is the high one: 0x12 then 0x34 give 0x1234, which is 4660.
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public int readUnsignedInt24() {
        // Three bytes, big-endian: 0x01 0x02 0x03 give 0x010203, which is 66051.
        return readUnsignedShort() << 8 | readUnsignedByte();
    }

    public void skipBytes(int count) {
        position += count;
    }

    public void readBytes(byte[] buffer, int offset, int count) {
        System.arraycopy(data, position, buffer, offset, count);
        position += count;
    }
}
