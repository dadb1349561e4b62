/*
 * Connects an outgoing call to its answer. A missing reply becomes notImplemented. Otherwise the
 * channel's scheduler, used as a MessageCodec, decodes the reply envelope and answers the stored
 * result with its value or its error.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Receives the encoded reply to a call sent on a channel and hands it, decoded, to the caller.
 */
public final class ResultReply {

    // 1: the reply to a method call
    public final int kind;
    public final ReadingReminderPlugin channel;
    public final MethodResult result;

    public ResultReply(int kind, ReadingReminderPlugin channel, MethodResult result) {
        this.kind = kind;
        this.channel = channel;
        this.result = result;
    }

    // A null reply means nobody on the other end handles the channel or the method.
    public void reply(ByteBuffer reply) {
        if (reply == null) {
            result.notImplemented();
            return;
        }
        ((MessageCodec) channel.scheduler).decodeEnvelope(reply, result);
    }
}
