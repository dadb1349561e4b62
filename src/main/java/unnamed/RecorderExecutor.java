/*
 * One core thread and an unbounded queue: tasks run one at a time, in the order they were
 * submitted, and submitting never fails for lack of room.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a recorder's tasks in order on one thread.
 */
public final class RecorderExecutor extends ThreadPoolExecutor {
    public RecorderExecutor() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
