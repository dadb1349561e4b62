package unnamed;

/**
 * Starts a recording on the recorder's executor and answers null, or the reason it cannot start.
 */
public final class StartTask implements Runnable {
    private final Recorder recorder;
    private final RecordConfig config;
    private final MethodResult result;
    // 1: start
    private final int kind;

    public StartTask(Recorder recorder, RecordConfig config, MethodResult result, int kind) {
        this.recorder = recorder;
        this.config = config;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            recorder.start(config);
        } catch (Exception e) {
            result.error("record", e.getMessage(), null);
            return;
        }
        result.success(null);
    }
}
