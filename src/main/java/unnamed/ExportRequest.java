/*
 * Shared between the export call and DocumentCopyTask, which clears target and busy on the main
 * thread once the copy ends.
 */
package unnamed;

import android.content.Context;

/**
 * The file waiting for a destination chosen in the export picker.
 */
public final class ExportRequest {
    public final Context context;
    public FileTarget target;
    // Set while the file is being copied into the chosen document.
    public volatile boolean busy;

    public ExportRequest(Context context) {
        this.context = context;
    }
}
