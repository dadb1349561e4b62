/*
 * The callback that receives one decoded result from a subtitle decode.
 */
package unnamed;

public interface ResultConsumer {
    void accept(DelegatingSubtitleDecoder result);
}
