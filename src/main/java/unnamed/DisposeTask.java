/*
 * Meant to run on the recorder's executor. A failing stop is only logged, so the shutdown and the
 * null answer always follow.
 */
package unnamed;

/**
 * The recorder's last task: stops and releases the recording, ends the executor, answers null.
 */
public final class DisposeTask implements Runnable {
    private final Recorder recorder;
    private final MethodResult result;

    public DisposeTask(Recorder recorder, MethodResult result) {
        this.recorder = recorder;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            recorder.stop();
        } catch (Exception e) {
            Log.error("Cannot stop the recording: " + e);
        }
        // shutdown lets this running task finish but accepts no later ones.
        recorder.executor.shutdown();
        result.success(null);
    }
}
