/*
 * The messenger calls onMessage with raw bytes. It decodes them into a kind-21 call with the
 * plugin's codec and hands that to the listener along with a one-shot MethodResult. That result
 * encodes the answer into an envelope and passes it to reply.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Built with kind 21 it is a method call: a method name and its arguments. Built with kind 22 it
 * is the handler the messenger gives each message of a channel: it decodes the call with the
 * channel's codec, passes it to the listener and encodes the one answer.
 */
public final class EventHolder {

    // 21: a method call, 22: a channel's message handler
    public final int kind;
    /**
     * For a handler, the ReadingReminderPlugin whose scheduler field onMessage uses as the codec.
     */
    public final Object target;
    public final String method;
    public final Object arguments;
    public final ReadingListener listener;

    public EventHolder(int kind, String method, Object arguments) {
        this.kind = kind;
        this.target = null;
        this.method = method;
        this.arguments = arguments;
        this.listener = null;
    }

    public EventHolder(Object target, ReadingListener listener, int kind, boolean unused) {
        this.kind = kind;
        this.target = target;
        this.method = null;
        this.arguments = null;
        this.listener = listener;
    }

    // Reads one entry of a Map argument; any other argument has no entries.
    public Object argument(String key) {
        // A null or non-Map argument, or a missing key, gives null.
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        return null;
    }

    public void onMessage(ByteBuffer message, final ResultReply reply) {
        final MessageCodec codec = (MessageCodec) ((ReadingReminderPlugin) target).scheduler;
        MethodResult answer = new MethodResult() {
            private boolean answered;

            private void send(ByteBuffer encoded) {
                // The flag is checked and set under a lock so two threads cannot both reply; the
                // send itself happens outside the lock.
                synchronized (this) {
                    if (answered) throw new IllegalStateException("Reply already submitted");
                    answered = true;
                }
                // With no reply callback the answer is marked as given but sent nowhere.
                if (reply != null) reply.reply(encoded);
            }

            @Override
            public void success(Object result) {
                send(codec.encodeSuccessEnvelope(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                // Not implemented is sent as a null buffer rather than an envelope.
                send(null);
            }
        };
        try {
            listener.onMethodCall(codec.decodeMethodCall(message), answer);
        } catch (RuntimeException e) {
            // A runtime failure in decoding or in the listener becomes an error envelope with code
            // error; if the listener had already answered, this throws IllegalStateException
            // instead.
            answer.error("error", e.getMessage(), null);
        }
    }
}
