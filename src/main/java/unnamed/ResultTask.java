/*
 * Wraps a Callable so it runs on a recorder's executor and answers exactly once. Any exception
 * becomes an error with the code "record" and the exception's message, which may be null.
 */
package unnamed;

import java.util.concurrent.Callable;

/**
 * Runs an action on a recorder's executor and answers its value, or its failure as an error.
 */
public final class ResultTask implements Runnable {
    private final Callable<Object> action;
    private final MethodResult result;
    private final Recorder recorder;
    // 7: an action answered with its value
    private final int kind;

    public ResultTask(Callable<Object> action, MethodResult result, Recorder recorder, int kind) {
        this.action = action;
        this.result = result;
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public void run() {
        Object value;
        try {
            value = action.call();
        } catch (Exception e) {
            result.error("record", e.getMessage(), null);
            return;
        }
        // Success is answered outside the try, so an exception thrown by the answer itself is
        // never turned into a second, error answer.
        result.success(value);
    }
}
