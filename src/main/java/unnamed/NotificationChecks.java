/*
 * Asks the given manager whether this app may post notifications at all.
 */
package unnamed;

import android.app.NotificationManager;

public final class NotificationChecks {
    public static boolean areEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
