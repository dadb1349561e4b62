/*
 * Registers itself as the channel's handler at construction. listen and cancel calls toggle a
 * flag. send posts each event to the main thread, where the flag decides whether the encoded
 * envelope goes out.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * An event channel on the messenger. The Dart end sends "listen" on it to get its events, each a
 * success envelope sent on the main thread, and "cancel" to stop them.
 */
public final class EventStream implements ReadingListener {
    private final MessageChannel messenger;
    private final String name;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because incoming calls write it and tasks on the main thread read it.
     */
    private volatile boolean listening;

    public EventStream(MessageChannel messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        setStreamHandler(this);
    }

    // null detaches the channel: the Dart end gets no more events.
    public void setStreamHandler(ReadingListener handler) {
        if (handler == null) listening = false;
        new ReadingReminderPlugin(messenger, name).setListener(handler);
    }

    @Override
    public void onMethodCall(EventHolder call, MethodResult result) {
        if (!"listen".equals(call.method) && !"cancel".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Repeated listens or cancels just set the same value again.
        listening = "listen".equals(call.method);
        result.success(null);
    }

    // Events sent before listen, or after cancel, are dropped.
    public void send(final Object event) {
        mainHandler.post(() -> {
            // The flag is read when the posted task runs, not when send is called.
            if (listening) {
                messenger.send(name, DefaultValues.methodCodec.encodeSuccessEnvelope(event), null);
            }
        });
    }
}
