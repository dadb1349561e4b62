/*
 * Runs Recorder.start on the executor and answers null on success. Every exception, including an
 * unknown encoder or an unusable configuration, becomes an error with the code "record".
 */
package unnamed;

/**
 * Starts a recording on the recorder's executor and answers null, or the reason it cannot start.
 */
public final class StartTask implements Runnable {
    private final Recorder recorder;
    private final RecordConfig config;
    private final MethodResult result;
    // 0: start, to the config's file; 1: startStream, to the record events whatever the path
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
            // Rebuilding the config with a null path is what sends a startStream recording to the
            // events stream, even when a path was given.
            recorder.start(kind == 1 ? new RecordConfig(null, config.encoder, config.bitRate, config.sampleRate,
                    config.numChannels, config.device, config.useLegacy) : config);
        } catch (Exception e) {
            result.error("record", e.getMessage(), null);
            return;
        }
        result.success(null);
    }
}
