/*
 * Stand-in for the Flutter engine's binary messenger, which cannot run here. Two connected ends:
 * the platform end, given to the app's code, and its peer, the Dart end, with which the example
 * and the tests play the Flutter UI. A message sent on one end goes to the handler registered
 * under that channel name on the other end; a message that finds no handler there is kept in
 * that end's list of received messages (how the Dart side reads events) and its reply is null.
 */
package unnamed;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalMessenger implements MessageChannel {
    public final LocalMessenger peer;
    public final Map<String, EventHolder> handlers = new HashMap<>();
    public final Map<String, RequestOptions> options = new HashMap<>();
    public final List<Pair<String, ByteBuffer>> received = new ArrayList<>();

    public LocalMessenger() {
        peer = new LocalMessenger(this);
    }

    private LocalMessenger(LocalMessenger peer) {
        this.peer = peer;
    }

    @Override
    public void send(String channel, ByteBuffer message, ResultReply callback) {
        EventHolder handler;
        synchronized (peer) {
            handler = peer.handlers.get(channel);
            if (handler == null) {
                peer.received.add(new Pair<>(channel, message));
            }
        }
        if (handler != null) {
            // The handler runs at once on the sending thread, inside this call. In Flutter, the
            // message crosses to the other side and is handled later on that side's thread.
            handler.onMessage(message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, EventHolder handler) {
        setMessageHandler(channel, handler, null);
    }

    @Override
    public synchronized void setMessageHandler(String channel, EventHolder handler, RequestOptions options) {
        if (handler == null) {
            handlers.remove(channel);
            this.options.remove(channel);
            return;
        }
        handlers.put(channel, handler);
        this.options.put(channel, options);
    }

    // The messages received on one channel that no handler took, oldest first.
    public synchronized List<ByteBuffer> receivedOn(String channel) {
        List<ByteBuffer> messages = new ArrayList<>();
        for (Pair<String, ByteBuffer> message : received) {
            if (message.first.equals(channel)) messages.add(message.second);
        }
        return messages;
    }
}
