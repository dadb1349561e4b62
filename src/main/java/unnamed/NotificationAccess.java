/*
 * Looks up the notification manager once, when the object is built, and keeps it in a public final
 * field.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The context's notification manager.
 */
public final class NotificationAccess {
    public final NotificationManager manager;

    public NotificationAccess(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }
}
