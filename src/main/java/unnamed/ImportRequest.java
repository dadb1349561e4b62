/*
 * FileCopyTask clears pendingResult and busy on the main thread after each copy, so busy being set
 * means a copy is running.
 */
package unnamed;

import android.app.Activity;

/**
 * The caller waiting for a document chosen in the import picker.
 */
public final class ImportRequest {
    public final Activity activity;
    public MethodResult pendingResult;
    // Set while a chosen document is being copied.
    public volatile boolean busy;

    public ImportRequest(Activity activity) {
        this.activity = activity;
    }
}
