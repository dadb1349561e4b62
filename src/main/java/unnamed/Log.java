/*
 * Writes an error-level line to the Android log under the tag record.
 */
package unnamed;

public final class Log {
    public static void error(String message) {
        android.util.Log.e("record", message);
    }
}
