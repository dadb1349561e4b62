/*
 * Turns a failure message into an IllegalStateException thrown at the caller.
 */
package unnamed;

public final class ReminderLogger {
    // Reports a state in which the reminder cannot be saved.
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
