/*
 * Keeps everything for the single notification channel that reminders post on. initChannel must
 * run before newChannel and describeChannel, because the name and description sit in static fields
 * that stay null until it runs. After that, a caller creates the channel, describes and configures
 * it, and registers it with the manager. createBuilder ties each builder to CHANNEL_ID, and
 * findChannel looks the channel up again by that same id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Builds the reading reminder's notification channel and the builders that post on it.
 */
public final class NotificationBuilderFactory {
    /**
     * The channel, its builders and the lookup all use this one id, so changing it separates new
     * notifications from an already registered channel.
     */
    public static final String CHANNEL_ID = "reading_reminder";
    private static String channelName;
    private static String channelDescription;

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    // The channel's texts are in the notification's own language.
    public static void initChannel() {
        // The texts are static and shared, so every later newChannel and describeChannel call gets
        // the same values.
        channelName = "读诗提醒";
        channelDescription = "每天提醒你读一首诗";
    }

    public static NotificationChannel newChannel() {
        // The channel uses the platform's default importance; raising or lowering it changes how
        // reminders interrupt the user.
        return new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void describeChannel(NotificationChannel channel) {
        channel.setDescription(channelDescription);
    }

    // A reminder holds nothing private, so it shows in full on the lock screen.
    public static void configureChannel(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel findChannel(NotificationManager manager) {
        // Looks the channel up by id on the given manager, so the result reflects whatever is
        // registered there.
        return manager.getNotificationChannel(CHANNEL_ID);
    }
}
