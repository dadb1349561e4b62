/*
 * The callback a channel invokes for each incoming call, with its result to answer.
 */
package unnamed;

/**
 * Handles the method calls that arrive on a channel.
 */
public interface ReadingListener {
    void onMethodCall(EventHolder call, MethodResult result);
}
