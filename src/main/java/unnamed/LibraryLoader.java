/*
 * Holds one int, set at construction and never changed.
 */
package unnamed;

/**
 * The native library loader's setting that ReadingReminderPlugin(8) keeps.
 */
public final class LibraryLoader {

    // 22: the Flutter engine's library
    public final int kind;

    public LibraryLoader(int kind) {
        this.kind = kind;
    }
}
