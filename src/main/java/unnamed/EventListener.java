/*
 * Implementers supply an integer version and accept an error's details with its message.
 */
package unnamed;

/**
 * A database's version and the record of its last error.
 */
public interface EventListener {
    int getVersion();

    void onDatabaseError(Object details, String message);
}
