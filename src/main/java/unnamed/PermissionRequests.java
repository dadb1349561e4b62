/*
 * Forwards a permission request to the activity, which gets the outcome in its result callback.
 */
package unnamed;

import android.app.Activity;

public final class PermissionRequests {
    // Shows the system prompt; the activity gets the result under requestCode.
    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
