/*
 * Tests the daily reading reminder from both ends: calls over the reminder channel, the settings
 * stored in the shimanxiu_reminder preferences, the alarm set with the alarm manager and the
 * broadcast receiver it fires. save checks the time and the notification permission, stores the
 * settings and schedules one wake-up alarm for the next matching minute, while getStatus reports
 * both the stored and the live state. Resuming the activity and running the receiver both read the
 * stored settings again, so the tests steer them by editing prefs directly. Expected trigger times
 * come from next, which the scheduled alarms must match to the millisecond.
 */
package com.bellazo.shimanxiu.shimanxiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.ReadingReminderPlugin;
import unnamed.Reply;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * The action carried by the alarm's intent, which the receiver treats as the reminder firing.
     */
    private static final String REMINDER = "com.bellazo.shimanxiu.shimanxiu.READING_REMINDER";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the reminder code uses, so tests can read and seed keys such as
     * enabled, hour, minute, asked, error and next_at.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("shimanxiu_reminder", 0);
    /**
     * Shadow that lists the alarms set on the real alarm manager, with their type, trigger time
     * and pending intent.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private ActivityController<MainActivity> controller;
    private ReadingReminderPlugin channel;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        channel = new ReadingReminderPlugin(controller.get().messenger.peer, "com.bellazo.shimanxiu.shimanxiu/reminder");
    }

    /**
     * Waits for each answer before returning, so tests read a filled reply.
     */
    private Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        channel.invokeMethod(method, arguments, reply);
        return reply.await();
    }

    private Reply save(int hour, int minute, boolean enabled) {
        return call("save", Map.of("hour", hour, "minute", minute, "enabled", enabled));
    }

    /**
     * Gives the wall-clock time at hour:minute:00.000 today, moved on a day if that is not
     * strictly later than now. At 08:00, next(7, 15) is tomorrow at 07:15, and so is a call made
     * at exactly 07:15:00.000.
     */
    private static long next(int hour, int minute) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DATE, 1);
        return next.getTimeInMillis();
    }

    @Test
    public void saveSchedulesTheAlarmAndAnswersTheStatus() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        // With permission granted, save answers the full status map, with one pending alarm and
        // next_at equal to the computed next time.
        assertEquals(Map.of("platform", "android", "enabled", true, "hour", 7, "minute", 15, "permission", "allowed",
                "scheduled", true, "pending_count", 1, "next_at", next(7, 15)), save(7, 15, true).value);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A wall-clock alarm that wakes the device, set for exactly the next 07:15.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(next(7, 15), alarm.triggerAtTime);
        // The alarm's pending intent carries the reminder action and targets the receiver class.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(REMINDER, fired.getAction());
        assertEquals(ReadingReminderReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void saveRefusesBadTimesAndBlockedNotificationsAndCancelsWhenOff() {
        // Before permission is granted, save answers an error instead of scheduling.
        assertEquals("Notifications not allowed", save(7, 0, true).errorMessage);
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        // Hour 24 is out of range and is refused with this message, and nothing gets scheduled.
        assertEquals("Failed requirement.", save(24, 0, true).errorMessage);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        save(7, 15, true);
        // Saving the same time with enabled false cancels the alarm and leaves next_at out of the
        // answer.
        Map off = (Map) save(7, 15, false).value;
        assertEquals(false, off.get("scheduled"));
        assertFalse(off.containsKey("next_at"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void statusTellsPermissionDeliveryAndError() {
        Map before = (Map) call("getStatus", null).value;
        // Before anything has been asked, permission reads undetermined and none of the optional
        // keys are present.
        assertEquals("undetermined", before.get("permission"));
        assertFalse(before.containsKey("next_at") || before.containsKey("error") || before.containsKey("delivered_at"));

        // Once asked is stored while the permission is still missing, the state reads denied, and
        // a stored error string is echoed back in the status.
        prefs.edit().putBoolean("asked", true).putString("error", "IllegalStateException").commit();
        Map asked = (Map) call("getStatus", null).value;
        assertEquals("denied", asked.get("permission"));
        assertEquals("IllegalStateException", asked.get("error"));

        shadowOf(app).grantPermissions(NOTIFICATIONS);
        save(7, 15, true);
        // Firing the receiver stores a delivery time, which getStatus then reports.
        new ReadingReminderReceiver().onReceive(app, new Intent(REMINDER));
        assertTrue(((Map) call("getStatus", null).value).containsKey("delivered_at"));
    }

    @Test
    public void requestPermissionAsksTheSystemAndAnswersWithTheResult() {
        Reply reply = new Reply();
        channel.invokeMethod("requestPermission", null, reply);
        ShadowActivity activity = shadowOf(controller.get());
        // Waits until the activity has made the permission request.
        Reply.until(() -> activity.getLastRequestedPermission() != null);
        assertEquals(44046, activity.getLastRequestedPermission().requestCode);
        assertEquals(NOTIFICATIONS, activity.getLastRequestedPermission().requestedPermissions[0]);
        // The call stays unanswered while the system request is pending.
        assertEquals(0, reply.answers);

        // Granted before the result callback, because the answer reports the permission the app
        // actually holds.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        controller.get().onRequestPermissionsResult(44046, new String[]{NOTIFICATIONS}, new int[]{0});
        assertEquals("allowed", ((Map) reply.await().value).get("permission"));
        // Once allowed, the status comes at once.
        assertEquals("allowed", ((Map) call("requestPermission", null).value).get("permission"));
    }

    @Test
    public void resumeSetsTheAlarmAgainAndCancelsItWhenOff() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        save(7, 15, true);
        // Takes the saved alarm off the shadow's list, so the alarm found below can only have been
        // set by resume.
        alarms.getNextScheduledAlarm();
        // Stores an out-of-date next_at that resume has to overwrite.
        prefs.edit().putLong("next_at", 1000L).commit();
        controller.pause().resume();
        // resume works out the next 07:15 again and stores it.
        assertEquals(next(7, 15), prefs.getLong("next_at", 0L));
        assertEquals(next(7, 15), alarms.peekNextScheduledAlarm().triggerAtTime);

        // With enabled turned off in prefs, the next resume clears the alarm.
        prefs.edit().putBoolean("enabled", false).commit();
        controller.pause().resume();
        // The default of -1 shows that next_at was written as 0 rather than removed.
        assertEquals(0L, prefs.getLong("next_at", -1L));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmShowsTheNotificationAndSetsTheNextOneUnlessTurnedOff() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        save(7, 15, true);
        // Removes the saved alarm, so the one checked after firing is the newly set next alarm.
        alarms.getNextScheduledAlarm();
        new ReadingReminderReceiver().onReceive(app, new Intent(REMINDER));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is posted with the tag reading_daily and the id 44046.
        Notification shown = shadowOf(manager).getNotification("reading_daily", 44046);
        assertEquals("诗满袖", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今天，也给自己留一首诗的时间。", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_reading_notification, shown.getSmallIcon().getResId());
        // It uses the first channel the notification manager holds.
        assertEquals(manager.getNotificationChannels().get(0).getId(), shown.getChannelId());
        assertEquals(next(7, 15), alarms.peekNextScheduledAlarm().triggerAtTime);

        // Clears the first notification, so the count below shows only what the second firing
        // posts.
        manager.cancelAll();
        prefs.edit().putBoolean("enabled", false).commit();
        // With enabled false, firing posts nothing and sets no new alarm.
        new ReadingReminderReceiver().onReceive(app, new Intent(REMINDER));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void onlyClockBootAndUpdateBroadcastsReschedule() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        // Settings are seeded straight into prefs as if saved earlier, with no alarm set yet.
        prefs.edit().putBoolean("enabled", true).putInt("hour", 6).putInt("minute", 5).commit();
        // An unrelated broadcast leaves the alarms untouched.
        new ReadingReminderReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // After boot the alarm is set again from the stored 06:05.
        new ReadingReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(next(6, 5), alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
