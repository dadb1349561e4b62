/*
 * Creates the single-thread executor on first use and drops it on stop; both methods hold the
 * worker's lock, so they never interleave on the field.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks in order on one background thread. stop ends the thread; the next task starts a new
 * one.
 */
public final class BackgroundWorker {
    private ExecutorService executor;

    public synchronized void execute(Runnable task) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    public synchronized void stop() {
        if (executor != null) {
            // Tasks already queued still finish on the old thread.
            executor.shutdown();
            executor = null;
        }
    }
}
