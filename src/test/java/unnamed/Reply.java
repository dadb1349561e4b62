/*
 * Records the one answer a method call gets (a success value, an error's code, message and
 * details, or not-implemented) and counts every answer. await and until let a test run
 * Robolectric's main looper until the answer comes from another thread or a condition holds.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Keeps the answer a method call got, for the tests to read.
 */
public final class Reply implements MethodResult {
    public Object value;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;
    public boolean notImplemented;
    /**
     * Counts answers of every kind. await only waits for this to pass zero, so a second answer is
     * not caught there, but it shows in this count.
     */
    public int answers;

    @Override
    public void success(Object result) {
        value = result;
        answers++;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        errorDetails = details;
        answers++;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answers++;
    }

    // Runs the main looper until the answer arrives from another thread.
    public Reply await() {
        until(() -> answers > 0);
        return this;
    }

    public static void until(BooleanSupplier condition) {
        // The deadline is ten seconds from now. The condition is checked before the deadline and
        // before each idle, so a condition that is already true returns at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out");
            // Runs the tasks posted to the main looper so that a result posted there can arrive.
            // The short sleep leaves time for the other thread.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
