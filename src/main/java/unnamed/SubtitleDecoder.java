/*
 * Decodes one frame into cues and hands the result to the consumer.
 */
package unnamed;

/**
 * Decodes one subtitle frame, data[offset..offset + length), and hands its cues to the consumer.
 */
public interface SubtitleDecoder {
    void decodeFrame(byte[] data, int offset, int length, SubtitleInputBuffer outputBuffer,
                     ResultConsumer outputThrowableResultConsumer);
}
