/*
 * Runs stop or cancel for StopAction's caller and returns their result; exceptions propagate to
 * ResultTask, which answers them as errors.
 */
package unnamed;

import java.util.concurrent.Callable;

/**
 * Ends the recording: kind 0 stops and gives the file's path, 1 cancels (file removed, null).
 */
public final class StopAction implements Callable<Object> {
    private final Recorder recorder;
    private final int kind;

    public StopAction(Recorder recorder, int kind) {
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        return kind == 0 ? recorder.stop() : recorder.cancel();
    }
}
