/*
 * Maps a numeric type to one recorder operation, so a single Callable class can carry any short
 * call through ResultTask. pause and resume answer null, while the other types return their value.
 */
package unnamed;

import java.util.concurrent.Callable;

/**
 * A short call on a recorder: 0 resume, 1 isRecording, 2 isPaused, 3 getAmplitude, 4 pause.
 */
public final class RecorderQuery implements Callable<Object> {
    private final Recorder recorder;
    private final int type;

    public RecorderQuery(Recorder recorder, int type) {
        this.recorder = recorder;
        this.type = type;
    }

    @Override
    public Object call() {
        switch (type) {
            case 0:
                recorder.resume();
                return null;
            case 1:
                return recorder.isRecording();
            case 2:
                return recorder.isPaused();
            case 3:
                return recorder.amplitude();
            // Type 4 and any type not listed above all pause.
            default:
                recorder.pause();
                return null;
        }
    }
}
