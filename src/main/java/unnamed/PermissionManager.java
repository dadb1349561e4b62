/*
 * Connects the record channel to the platform's permission callback. A hasPermission call that has
 * to wait for the user is parked in pendingResult. The activity's result callback then answers it
 * through onRequestPermissionsResult, and only for the request code used here.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Holds the record channel's activity and the hasPermission call waiting for the user's choice.
 */
public final class PermissionManager {
    // The request code of the microphone permission request.
    private static final int REQUEST_CODE = 1001;

    public Activity activity;
    public PermissionResult pendingResult;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    // Answers the waiting call when the result is the microphone request's; true when handled.
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResult result = pendingResult;
        if (requestCode != REQUEST_CODE || result == null) {
            return false;
        }
        // Cleared before answering, so a repeated callback for the same code returns false and the
        // call is never answered twice.
        pendingResult = null;
        // Only the first permission's result counts, and an empty result array, as from a
        // dismissed prompt, answers false.
        result.answer(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        return true;
    }
}
