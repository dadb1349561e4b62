package com.bellazo.shimanxiu.shimanxiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.HashMap;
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
    private static final String REMINDER = "com.bellazo.shimanxiu.shimanxiu.READING_REMINDER";

    private Application app;
    private ActivityController<MainActivity> controller;
    private ReadingReminderPlugin channel;
    private ShadowAlarmManager alarms;
    private SharedPreferences prefs;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        channel = new ReadingReminderPlugin(controller.get().messenger.peer, "com.bellazo.shimanxiu.shimanxiu/reminder");
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        prefs = app.getSharedPreferences("shimanxiu_reminder", 0);
    }

    private Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        channel.invokeMethod(method, arguments, reply);
        return reply.await();
    }

    private Map save(int hour, int minute, boolean enabled) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("hour", hour);
        arguments.put("minute", minute);
        arguments.put("enabled", enabled);
        Reply reply = call("save", arguments);
        return (Map) reply.value;
    }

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
        Map status = save(7, 15, true);

        assertEquals(true, status.get("enabled"));
        assertEquals(7, status.get("hour"));
        assertEquals(15, status.get("minute"));
        assertEquals("allowed", status.get("permission"));
        assertEquals(true, status.get("scheduled"));
        assertEquals(1, status.get("pending_count"));
        assertEquals(next(7, 15), status.get("next_at"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(next(7, 15), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(REMINDER, fired.getAction());
        assertEquals(ReadingReminderReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void saveRefusesBadTimesAndBlockedNotificationsAndCancelsWhenOff() {
        assertEquals("Notifications not allowed", call("save", Map.of("hour", 7, "minute", 0, "enabled", true)).errorMessage);
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        assertEquals("Failed requirement.", call("save", Map.of("hour", 24, "minute", 0, "enabled", true)).errorMessage);
        assertEquals("Failed requirement.", call("save", Map.of("hour", 7, "minute", 60, "enabled", true)).errorMessage);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        save(7, 15, true);
        Map off = save(7, 15, false);
        assertEquals(false, off.get("scheduled"));
        assertEquals(0, off.get("pending_count"));
        assertNull(off.get("next_at"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void statusTellsPermissionDeliveryAndError() {
        Map before = (Map) call("getStatus", null).value;
        assertEquals("undetermined", before.get("permission"));
        assertEquals("android", before.get("platform"));
        assertFalse(before.containsKey("next_at"));
        assertFalse(before.containsKey("error"));
        assertFalse(before.containsKey("delivered_at"));

        prefs.edit().putBoolean("asked", true).putString("error", "IllegalStateException").commit();
        Map asked = (Map) call("getStatus", null).value;
        assertEquals("denied", asked.get("permission"));
        assertEquals("IllegalStateException", asked.get("error"));

        shadowOf(app).grantPermissions(NOTIFICATIONS);
        save(7, 15, true);
        new ReadingReminderReceiver().onReceive(app, new Intent(REMINDER));
        assertNotNull(((Map) call("getStatus", null).value).get("delivered_at"));
    }

    @Test
    public void requestPermissionAsksTheSystemAndAnswersWithTheResult() {
        Reply reply = new Reply();
        channel.invokeMethod("requestPermission", null, reply);
        ShadowActivity activity = shadowOf(controller.get());
        Reply.until(() -> activity.getLastRequestedPermission() != null);
        assertEquals(44046, activity.getLastRequestedPermission().requestCode);
        assertEquals(NOTIFICATIONS, activity.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, reply.answers);

        shadowOf(app).grantPermissions(NOTIFICATIONS);
        controller.get().onRequestPermissionsResult(44046, new String[]{NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("allowed", ((Map) reply.await().value).get("permission"));
        assertEquals(1, reply.answers);

        // Once allowed, the status comes at once.
        assertEquals("allowed", ((Map) call("requestPermission", null).value).get("permission"));
    }

    @Test
    public void resumeSetsTheAlarmAgainAndCancelsItWhenOff() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        save(7, 15, true);
        alarms.getNextScheduledAlarm();
        prefs.edit().putLong("next_at", 1000L).commit();
        controller.pause().resume();
        assertEquals(next(7, 15), prefs.getLong("next_at", 0L));
        assertEquals(next(7, 15), alarms.peekNextScheduledAlarm().triggerAtTime);

        prefs.edit().putBoolean("enabled", false).commit();
        controller.pause().resume();
        assertEquals(0L, prefs.getLong("next_at", -1L));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmShowsTheNotificationAndSetsTheNextOne() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        save(7, 15, true);
        alarms.getNextScheduledAlarm();

        new ReadingReminderReceiver().onReceive(app, new Intent(REMINDER));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification("reading_daily", 44046);
        assertEquals("诗满袖", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今天，也给自己留一首诗的时间。", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_reading_notification, shown.getSmallIcon().getResId());
        assertEquals(manager.getNotificationChannels().get(0).getId(), shown.getChannelId());
        assertEquals(next(7, 15), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmWithRemindersOffCancelsAndShowsNothing() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        save(7, 15, true);
        prefs.edit().putBoolean("enabled", false).commit();

        new ReadingReminderReceiver().onReceive(app, new Intent(REMINDER));

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void onlyClockBootAndUpdateBroadcastsReschedule() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        prefs.edit().putBoolean("enabled", true).putInt("hour", 6).putInt("minute", 5).commit();

        new ReadingReminderReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        new ReadingReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(next(6, 5), alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
