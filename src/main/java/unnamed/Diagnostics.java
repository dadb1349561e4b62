/*
 * fail always throws IllegalArgumentException carrying the message, so it never returns.
 */
package unnamed;

/**
 * Marks a logger that may write; fail reports a broken requirement on an argument.
 */
public final class Diagnostics {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
