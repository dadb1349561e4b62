/*
 * Handles two kinds of broadcast. For the reminder action, it posts one notification that opens
 * MainActivity, but only while the stored "enabled" flag is set and the scheduler reports it can
 * notify. It then sets up the next alarm even if posting failed. For boot, time change, time zone
 * change and package replacement, it only rebuilds the schedule.
 */
package com.bellazo.shimanxiu.shimanxiu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Collection;
import java.util.LinkedHashSet;

import unnamed.CollectionUtils;
import unnamed.NotificationBuilderFactory;
import unnamed.ReadingReminderPlugin;
import unnamed.Util;

public final class ReadingReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null) throw new NullPointerException();
        if (intent == null) throw new NullPointerException();
        ReadingReminderPlugin scheduler = new ReadingReminderPlugin(context);
        SharedPreferences prefs = (SharedPreferences) scheduler.prefs;
        if (Util.areEqual(intent.getAction(), "com.bellazo.shimanxiu.shimanxiu.READING_REMINDER")) {
            // When reminders are off, the alarm is cancelled and, unlike the branches below, no
            // new schedule is made.
            if (!prefs.getBoolean("enabled", false)) {
                scheduler.cancelReminder();
                return;
            }
            try {
                // When this is false, no notification is posted, but the finally block still
                // reschedules.
                if (scheduler.canNotify()) {
                    scheduler.createChannel();
                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
                    // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of
                    // stacking a new one.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                        context,
                        44046,
                        new Intent(context, MainActivity.class)
                            .setAction(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            ),
                        PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
                    );
                    // From Android 8.0 the builder comes from NotificationBuilderFactory; earlier
                    // versions use the plain constructor.
                    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? NotificationBuilderFactory.createBuilder(context)
                        : new Notification.Builder(context);
                    Notification notification = builder
                        .setSmallIcon(R.drawable.ic_reading_notification)
                        .setContentTitle("诗满袖")
                        .setContentText("今天，也给自己留一首诗的时间。")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .build();
                    NotificationManager manager = (NotificationManager) scheduler.notifications;
                    // The fixed tag and id mean each new reminder replaces the last one still
                    // showing instead of adding another.
                    manager.notify(
                        "reading_daily",
                        44046,
                        notification
                    );
                }
            } catch (Exception error) {
                // Only the exception's simple class name is stored, and the next successful run
                // does not clear it.
                prefs
                    .edit()
                    .putString("last_delivery_error", error.getClass().getSimpleName())
                    .commit();
            } finally {
                // In finally, so the next alarm is set after a posted, skipped or failed
                // notification alike.
                scheduler.refreshSchedule(true);
            }
            return;
        }
        String[] rescheduleActions = {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED
        };
        Collection actions = new LinkedHashSet<>(CollectionUtils.mapCapacity(4));
        for (int index = 0; index < 4; index++) {
            actions.add(rescheduleActions[index]);
        }
        // Matches the exact action string; a null action matches none of the four.
        if (actions.contains(intent.getAction())) {
            scheduler.refreshSchedule(true);
        }
    }
}
