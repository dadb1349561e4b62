/*
 * Transport by channel name: send pushes bytes with an optional reply callback, and
 * setMessageHandler installs the EventHolder that answers a channel's incoming messages.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Carries encoded messages between the app and the UI, by channel name.
 */
public interface MessageChannel {
    // A null callback means the sender wants no reply.
    void send(String channel, ByteBuffer message, ResultReply callback);

    // A null handler removes the channel's handler.
    void setMessageHandler(String channel, EventHolder handler);

    void setMessageHandler(String channel, EventHolder handler, RequestOptions options);
}
