/*
 * Bundles several unrelated jobs in one class, each set up by a different constructor that fills
 * the four shared Object slots with its own collaborators: a daily reading reminder kept in
 * SharedPreferences and armed through AlarmManager, a weighted random picker with time-limited
 * exclusions, a method-channel wrapper, an audio-recorder method-call dispatcher, a media
 * load-event forwarder that remaps ids and times, and a decoder that turns zlib-compressed or
 * plain subtitle sections into bitmap cues. Each method casts the slots to the types its own
 * constructor stored, so an instance must only be driven through the methods of the role it was
 * built for. In the reminder role, saveReminder and refreshSchedule compute the next trigger with
 * scheduleAlarm, persist next_at, zone and error, and report through buildStatus.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.util.Pair;

import com.bellazo.shimanxiu.shimanxiu.ReadingReminderReceiver;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class ReadingReminderPlugin implements MediaSourceEventListener, EventListener, PluginAttachable, ReadingListener, SubtitleDecoder {
    // Shared slots: each constructor stores a different set of collaborators in them.
    public Object scheduler;
    /**
     * Reused per role: NotificationManager for reminders, Random for the picker, request options
     * for the channel wrapper, a lazily created Inflater for subtitles, the recorder map for
     * onMethodCall, the timeline mapper for load events, the span attribute list, or the error
     * details from onDatabaseError.
     */
    public Object notifications;
    public Object context;
    public Object prefs;

    /**
     * Reminder role: prefs holds a private preferences file, scheduler the AlarmManager and
     * notifications the NotificationManager, which is what every reminder method casts them to.
     */
    public ReadingReminderPlugin(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("shimanxiu_reminder", Context.MODE_PRIVATE);
        this.scheduler = context.getSystemService(AlarmManager.class);
        this.notifications = context.getSystemService(NotificationManager.class);
    }

    /**
     * Re-arms the alarm only when forced by notify, when no matching broadcast is pending, when
     * the stored trigger has passed, or when the device time zone differs from the saved one; when
     * the reminder is disabled or notifications are blocked it cancels and zeroes next_at instead.
     * Any exception cancels the reminder and stores its simple class name under error, and the
     * status map is returned on every path.
     */
    public LinkedHashMap refreshSchedule(boolean notify) {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        long nextAt = 0L;
        try {
            if (prefs.getBoolean("enabled", false) && canNotify()) {
                // On first run no zone is stored, so the comparison with null makes zoneChanged
                // true and forces a schedule.
                boolean zoneChanged = !TimeZone.getDefault().getID().equals(prefs.getString("zone", null));
                // Example: a stored next_at of 0 is always at or before now, so a freshly enabled
                // reminder with no saved trigger is scheduled here.
                boolean schedule = notify || createPendingIntent(false) == null
                        || prefs.getLong("next_at", 0L) <= System.currentTimeMillis() || zoneChanged;
                if (schedule) {
                    nextAt = scheduleAlarm(prefs.getInt("hour", 20), prefs.getInt("minute", 30));
                    // commit writes synchronously and returns false on failure; throwing sends
                    // control to the catch, which then records "IllegalStateException" as the
                    // error.
                    if (!prefs.edit().putLong("next_at", nextAt).putString("zone", TimeZone.getDefault().getID()).remove("error").commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                }
            } else {
                cancelReminder();
                if (!prefs.edit().putLong("next_at", 0L).remove("error").commit()) {
                    throw new IllegalStateException("Check failed.");
                }
            }
        } catch (Exception e) {
            cancelReminder();
            // The result of this commit is not checked, since this is already the failure path.
            prefs.edit().putLong("next_at", 0L).putString("error", e.getClass().getSimpleName()).commit();
        }
        return buildStatus();
    }

    /**
     * Validates the time before touching anything: hour must be 0–23 and minute 0–59, so hour 24
     * or minute 60 stops at the fail call, and null is returned if that call returns. Unlike
     * refreshSchedule, an exception from scheduleAlarm is not caught here.
     */
    public LinkedHashMap saveReminder(int hour, int minute, boolean enabled) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            Diagnostics.fail("Failed requirement.");
            return null;
        }
        if (enabled && !canNotify()) {
            ReminderLogger.fail("Notifications not allowed");
            return null;
        }
        // The alarm is armed before the preferences are written, so a failed commit must undo it,
        // which the cancel below does.
        long nextAt = enabled ? scheduleAlarm(hour, minute) : 0L;
        if (!enabled) cancelReminder();
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        boolean saved = prefs.edit()
                .putBoolean("enabled", enabled)
                .putInt("hour", hour)
                .putInt("minute", minute)
                .putLong("next_at", nextAt)
                .putString("zone", TimeZone.getDefault().getID())
                .remove("error")
                .commit();
        if (!saved) {
            // Keeps an armed alarm from outliving a setting that was never saved.
            cancelReminder();
            ReminderLogger.fail("Cannot save reminder preference");
            return null;
        }
        return buildStatus();
    }

    /**
     * Notification channels exist only from API 26, so older devices skip this; scheduleAlarm
     * calls it before every schedule so the channel is present when the alarm fires.
     */
    public void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifications = (NotificationManager) this.notifications;
            NotificationBuilderFactory.initChannel();
            NotificationChannel channel = NotificationBuilderFactory.newChannel();
            NotificationBuilderFactory.describeChannel(channel);
            NotificationBuilderFactory.configureChannel(channel);
            notifications.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the next epoch-millisecond time matching hour:minute with zero seconds. Example: at
     * 21:00 asking for 20:30 gives today 20:30, which is not after now, so one day is added and
     * tomorrow 20:30 is returned. The requested hour and minute are set again after the day is
     * added. setAndAllowWhileIdle lets the wakeup fire during Doze, and FLAG_UPDATE_CURRENT on the
     * same request code replaces any earlier alarm rather than adding a second one.
     */
    public long scheduleAlarm(int hour, int minute) {
        createChannel();
        long now = System.currentTimeMillis();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now);
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= now) {
            next.add(Calendar.DATE, 1);
            next.set(Calendar.HOUR_OF_DAY, hour);
            next.set(Calendar.MINUTE, minute);
        }
        long trigger = next.getTimeInMillis();
        AlarmManager scheduler = (AlarmManager) this.scheduler;
        scheduler.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, createPendingIntent(true));
        return trigger;
    }

    /**
     * Also removes a posted reminder notification, using the same tag and id pair that buildStatus
     * searches for.
     */
    public void cancelReminder() {
        PendingIntent intent = createPendingIntent(false);
        if (intent != null) {
            ((AlarmManager) scheduler).cancel(intent);
            // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null,
            // which refreshSchedule and buildStatus read as no reminder.
            intent.cancel();
        }
        ((NotificationManager) notifications).cancel("reading_daily", 44046);
    }

    // Without create the existing broadcast is only looked up; null means no reminder is pending.
    public PendingIntent createPendingIntent(boolean create) {
        // The fixed request code, receiver class and action identify the single reminder
        // broadcast, so the create and lookup calls refer to the same PendingIntent;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        Context context = (Context) this.context;
        return PendingIntent.getBroadcast(context, 44046,
                new Intent(context, ReadingReminderReceiver.class).setAction("com.bellazo.shimanxiu.shimanxiu.READING_REMINDER"),
                (create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE) | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reports the saved settings as an ordered map. permission is "allowed" when canNotify passes,
     * "denied" if the asked flag is set or the device is below Android 13 (where no runtime prompt
     * exists), otherwise "undetermined". scheduled needs all three of enabled, a future next_at
     * and a live PendingIntent, so a stale trigger or a cancelled intent reads as not scheduled.
     */
    public LinkedHashMap buildStatus() {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        long nextAt = prefs.getLong("next_at", 0L);
        String permission;
        if (canNotify()) permission = "allowed";
        else if (prefs.getBoolean("asked", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) permission = "denied";
        else permission = "undetermined";
        KeyValue[] entries = new KeyValue[6];
        entries[0] = new KeyValue("platform", "android");
        entries[1] = new KeyValue("enabled", prefs.getBoolean("enabled", false));
        entries[2] = new KeyValue("hour", prefs.getInt("hour", 20));
        entries[3] = new KeyValue("minute", prefs.getInt("minute", 30));
        entries[4] = new KeyValue("permission", permission);
        entries[5] = new KeyValue("scheduled", prefs.getBoolean("enabled", false) && nextAt > System.currentTimeMillis()
                && createPendingIntent(false) != null);
        // Entries keep insertion order; the keys added afterwards follow the six fixed ones.
        LinkedHashMap status = new LinkedHashMap<>(CollectionUtils.mapCapacity(6));
        CollectionUtils.putAll(status, entries);
        // pending_count is only ever 0 or 1, mirroring scheduled.
        int pending = 0;
        if (Util.areEqual(status.get("scheduled"), Boolean.TRUE)) pending++;
        status.put("pending_count", pending);
        StatusBarNotification matchedNotification = null;
        // delivered_at is added only when a reminder notification is still showing, carrying its
        // post time.
        for (StatusBarNotification notification : ((NotificationManager) notifications).getActiveNotifications()) {
            if ("reading_daily".equals(notification.getTag())
                    && notification.getId() == 44046) {
                matchedNotification = notification;
                break;
            }
        }
        if (matchedNotification != null) {
            status.put("delivered_at", matchedNotification.getPostTime());
        }
        // next_at and error are omitted rather than sent as 0 or null.
        if (nextAt > 0) status.put("next_at", nextAt);
        String error = prefs.getString("error", null);
        if (error != null) status.put("error", error);
        return status;
    }

    /**
     * Below Android 13 the runtime permission is not checked; in every case app-level
     * notifications must be on. A channel the user set to IMPORTANCE_NONE blocks reminders, while
     * a channel that does not exist yet is treated as allowed.
     */
    public boolean canNotify() {
        NotificationManager notifications = (NotificationManager) this.notifications;
        int sdk = Build.VERSION.SDK_INT;
        if ((sdk < Build.VERSION_CODES.TIRAMISU
                || ((Context) context).checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
                && notifications.areNotificationsEnabled()) {
            if (sdk >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationBuilderFactory.findChannel(notifications);
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Picks one item among the highest-priority group left after filterRecent. After sorting, the
     * leading run sharing the first item's priority forms the group; its (location, weight) pairs
     * become a cache key, so the same group always yields the same earlier choice. Otherwise a
     * weighted draw is made: weights 3 and 1 give total 4 and a target 0–3, where 0–2 selects the
     * first item and 3 the second. The total must be positive because nextInt rejects zero.
     */
    public WeightedItem selectWeighted(List<WeightedItem> items) {
        HashMap orderCache = (HashMap) this.scheduler;
        List<WeightedItem> recent = filterRecent(items);
        // Zero survivors give null and one survivor is returned directly.
        if (recent.size() < 2) return (WeightedItem) CollectionUtils.firstOrDefault(recent, null);
        Collections.sort(recent, new WeightComparator(1));
        List<Pair<String, Integer>> orderKey = new ArrayList<>();
        int topPriority = recent.get(0).priority;
        int count = 0;
        for (WeightedItem item : recent) {
            if (topPriority != item.priority) break;
            orderKey.add(new Pair<>(item.location, item.weight));
            count++;
        }
        // A single item at the top priority needs no draw and is not cached.
        if (orderKey.size() == 1) return recent.get(0);
        WeightedItem cached = (WeightedItem) orderCache.get(orderKey);
        if (cached != null) return cached;
        List<WeightedItem> top = recent.subList(0, count);
        int totalWeight = 0;
        for (int i = 0; i < top.size(); ++i) {
            totalWeight += top.get(i).weight;
        }
        int target = ((Random) notifications).nextInt(totalWeight);
        int cumulative = 0;
        WeightedItem selected = null;
        for (int i = 0; i < top.size(); ++i) {
            WeightedItem candidate = top.get(i);
            cumulative += candidate.weight;
            if (target < cumulative) {
                selected = candidate;
                break;
            }
        }
        // Fallback when no cumulative bound exceeded the target.
        if (selected == null) selected = (WeightedItem) CollectionUtils.last(top);
        orderCache.put(orderKey, selected);
        return selected;
    }

    /**
     * Both maps hold exclusion expiry times in elapsedRealtime milliseconds, keyed by location and
     * by priority. Expired entries are purged first, then any item whose location or priority is
     * still listed is dropped. elapsedRealtime does not jump when the wall clock is changed.
     */
    public ArrayList<WeightedItem> filterRecent(List<WeightedItem> items) {
        long now = SystemClock.elapsedRealtime();
        HashMap excludedLocations = (HashMap) this.context;
        removeExpired(now, excludedLocations);
        HashMap excludedPriorities = (HashMap) this.prefs;
        removeExpired(now, excludedPriorities);
        ArrayList<WeightedItem> filtered = new ArrayList<>();
        for (WeightedItem item : items) {
            if (!excludedLocations.containsKey(item.location) && !excludedPriorities.containsKey(item.priority)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Keys are collected first and removed afterwards, because removing inside the entrySet loop
     * would throw ConcurrentModificationException. An entry whose expiry equals now counts as
     * expired.
     */
    public static void removeExpired(long now, HashMap<?, Long> timestamps) {
        List<Object> expired = new ArrayList<>();
        for (Map.Entry<?, Long> timestamp : timestamps.entrySet()) {
            if (timestamp.getValue() <= now) {
                expired.add(timestamp.getKey());
            }
        }
        for (int index = 0; index < expired.size(); ++index) {
            timestamps.remove(expired.get(index));
        }
    }

    public ReadingReminderPlugin(MessageChannel messenger, String name) {
        this(messenger, name, DefaultValues.methodCodec, null);
    }

    /**
     * Channel role: prefs holds the messenger, context the channel name, scheduler the codec and
     * notifications the optional request options.
     */
    public ReadingReminderPlugin(MessageChannel messenger, String name, MessageCodec codec, RequestOptions requestOptions) {
        this.prefs = messenger;
        this.context = name;
        this.scheduler = codec;
        this.notifications = requestOptions;
    }

    /**
     * onMethodCall casts scheduler to Context, so this must run before any method call is
     * dispatched.
     */
    @Override
    public void attach(Object appContext) {
        this.scheduler = appContext;
    }

    /**
     * A null listener passes a null handler for the channel name; the options overload is used
     * only when request options were supplied.
     */
    public void setListener(ReadingListener readingListener) {
        final String name = (String) this.context;
        RequestOptions requestOptions = (RequestOptions) this.notifications;
        MessageChannel messageChannel = (MessageChannel) this.prefs;
        EventHolder eventHolder = null;
        if (requestOptions != null) {
            if (readingListener != null) {
                eventHolder = new EventHolder(this, readingListener, 22, false);
            }
            messageChannel.setMessageHandler(name, eventHolder, requestOptions);
        } else {
            if (readingListener != null) {
                eventHolder = new EventHolder(this, readingListener, 22, false);
            }
            messageChannel.setMessageHandler(name, eventHolder);
        }
    }

    /**
     * Encodes the method name and arguments with the stored codec and sends them on the channel
     * name; a reply wrapper is attached only when a callback is given.
     */
    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        ((MessageChannel) prefs).send((String) context,
                ((MessageCodec) scheduler).encodeMethodCall(new EventHolder(21, method, arguments)),
                callback == null ? null : new ResultReply(1, this, callback));
    }

    /**
     * The role code selects the slot contents: 6 sets up two byte buffers and subtitle state for
     * decodeFrame, 8 a set, a loader and request options, and any other value three maps plus a
     * Random for selectWeighted and filterRecent.
     */
    public ReadingReminderPlugin(int role) {
        switch (role) {
            case 6:
                this.context = new ParsableByteArray();
                this.prefs = new ParsableByteArray();
                this.scheduler = new SubtitleState();
                return;
            case 8: {
                LibraryLoader libraryLoader = new LibraryLoader(22);
                RequestOptions requestOptions = new RequestOptions();
                this.context = new HashSet<>();
                this.prefs = libraryLoader;
                this.scheduler = requestOptions;
                return;
            }
            default: {
                Random random = new Random();
                this.scheduler = new HashMap<>();
                this.notifications = random;
                this.context = new HashMap<>();
                this.prefs = new HashMap<>();
                return;
            }
        }
    }

    public ReadingReminderPlugin() {}

    /**
     * Places the platform-specific library file name inside the app-private "lib" directory.
     */
    public File getLibraryFile(Context context) {
        String mapLibraryName = System.mapLibraryName("flutter");
        return new File(context.getDir("lib", Context.MODE_PRIVATE), mapLibraryName);
    }

    /**
     * Locale.US keeps number formatting independent of the device language; the message is
     * forwarded only when notifications is non-null.
     */
    public void log(String format, Object... args) {
        String message = String.format(Locale.US, format, args);
        if (this.notifications != null) {
            FlutterJNI.a(message);
        }
    }

    @Override
    public int getVersion() {
        return 2;
    }

    /**
     * Records the fixed code "sqlite_error", the message and the details in the shared slots.
     */
    @Override
    public void onDatabaseError(Object details, String message) {
        this.context = "sqlite_error";
        this.prefs = message;
        this.notifications = details;
    }

    /**
     * Builds a span-annotated copy of the text held in context, or returns null when there is
     * none. Attribute type ordinal 0 marks its range as verbatim speech, 1 applies that
     * attribute's locale, and other types are ignored. A non-empty URL in scheduler and a
     * non-empty language tag in prefs are each applied across the whole text.
     */
    public SpannableString createSpannableString() {
        if (context == null) {
            return null;
        }
        SpannableString string = new SpannableString((String) context);
        List attributes = (List) this.notifications;
        if (attributes != null) {
            for (StringAttribute attribute : (List<StringAttribute>) attributes) {
                int type = EnumSupport.ordinalOf(attribute.type);
                if (type != 0) {
                    if (type != 1) {
                        continue;
                    }
                    Locale locale = Locale.forLanguageTag(((LocaleStringAttribute) attribute).locale);
                    string.setSpan(new LocaleSpan(locale), attribute.start, attribute.end, 0);
                    continue;
                }
                string.setSpan(new TtsSpan.Builder<>("android.type.verbatim").build(), attribute.start, attribute.end, 0);
            }
        }
        String url = (String) this.scheduler;
        if (url != null && !url.isEmpty()) {
            string.setSpan(new URLSpan(url), 0, ((String) context).length(), 0);
        }
        String localeTag = (String) this.prefs;
        if (localeTag != null && !localeTag.isEmpty()) {
            Locale locale = Locale.forLanguageTag(localeTag);
            string.setSpan(new LocaleSpan(locale), 0, ((String) context).length(), 0);
        }
        return string;
    }

    /**
     * Every call must carry a non-empty recorderId, even the device-wide ones. listInputDevices,
     * hasPermission and isEncoderSupported are answered without a recorder; create is idempotent
     * for an existing id; all other methods look up the recorder and fail if it is absent, so
     * create must come before them and dispose ends them.
     */
    @Override
    public void onMethodCall(EventHolder call, MethodResult result) {
        Context appContext = (Context) this.scheduler;
        String method = call.method;
        String recorderId = (String) call.argument("recorderId");
        String mimeType = null;
        if (recorderId == null || recorderId.length() == 0) {
            result.error("record", "Call missing mandatory parameter recorderId.", null);
            return;
        }
        boolean supported = true;
        int index = 0;
        if (method.equals("listInputDevices")) {
            Object audioService = appContext.getSystemService("audio");
            AudioDeviceInfo[] devices = ((AudioManager) audioService).getDevices(AudioManager.GET_DEVICES_INPUTS);
            ArrayList<AudioDeviceInfo> inputs = new ArrayList<>();
            for (AudioDeviceInfo device : Arrays.asList(devices)) {
                // Telephony, remote submix and echo reference sources are not offered as inputs.
                if (device.isSource() && device.getType() != 18 && device.getType() != 25 && device.getType() != 28) {
                    inputs.add(device);
                }
            }
            // Each input becomes a map of id (as a string), product name, a type name and its
            // sample rates.
            ArrayList descriptions = new ArrayList<>(IterableSupport.sizeOf(inputs));
            int size = inputs.size();
            while (index < size) {
                AudioDeviceInfo device = inputs.get(index);
                index++;
                KeyValue id = new KeyValue("id", String.valueOf(device.getId()));
                CharSequence productName = device.getProductName();
                KeyValue label = new KeyValue("label", productName);
                String typeName;
                // Device types not in this table are reported as "unknown".
                switch (device.getType()) {
                    case 3:
                        typeName = "wiredHeadset";
                        break;
                    case 15:
                        typeName = "builtIn";
                        break;
                    case 5:
                    case 6:
                    case 19:
                        typeName = "lineIn";
                        break;
                    case 11:
                    case 12:
                    case 22:
                        typeName = "usb";
                        break;
                    case 26:
                    case 27:
                    case 30:
                        typeName = "bluetoothLe";
                        break;
                    case 9:
                    case 10:
                    case 29:
                        typeName = "hdmi";
                        break;
                    case 7:
                        typeName = "bluetoothSco";
                        break;
                    case 8:
                        typeName = "bluetoothA2dp";
                        break;
                    default:
                        typeName = "unknown";
                        break;
                }
                KeyValue[] entries = new KeyValue[4];
                entries[0] = id;
                entries[1] = label;
                entries[2] = new KeyValue("type", typeName);
                int[] sampleRates = device.getSampleRates();
                List rates = ArraySupport.asList(sampleRates);
                entries[3] = new KeyValue("sampleRates", rates);
                descriptions.add(CollectionUtils.mapOf(entries));
            }
            result.success(descriptions);
            return;
        } else if (method.equals("hasPermission")) {
            // An absent request argument counts as true, so a missing permission is requested by
            // default.
            Boolean request = (Boolean) call.argument("request");
            boolean shouldRequest = request != null ? request.booleanValue() : true;
            PermissionManager permissions = (PermissionManager) this.context;
            PermissionResult permissionResult = new PermissionResult(result);
            Integer notificationIndex = 0;
            Context activityContext = permissions.activity;
            // Without an attached activity, false is returned and nothing is requested.
            if (activityContext == null) {
                result.success(Boolean.FALSE);
                return;
            }
            int sdk = Build.VERSION.SDK_INT;
            boolean granted = (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS",
                    "android.permission.RECORD_AUDIO")
                    ? (NotificationChecks.areEnabled(new NotificationAccess(activityContext).manager) ? 0 : -1)
                    : activityContext.checkPermission("android.permission.RECORD_AUDIO", android.os.Process.myPid(),
                    android.os.Process.myUid())) == 0;
            // The pending result is stored on the permission manager before the request with code
            // 1001 is sent.
            if (!granted && shouldRequest) {
                permissions.pendingResult = permissionResult;
                Activity activity = permissions.activity;
                String[] requested = {"android.permission.RECORD_AUDIO"};
                HashSet<Integer> skipped = new HashSet<>();
                if (TextUtils.isEmpty(requested[0])) {
                    throw new IllegalArgumentException("Permission request for permissions "
                            + Arrays.toString(requested) + " must not contain null or empty values");
                }
                // Before Android 13 the notification permission cannot be requested at runtime.
                if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(requested[0], "android.permission.POST_NOTIFICATIONS")) {
                    skipped.add(notificationIndex);
                }
                int skippedCount = skipped.size();
                String[] remaining = skippedCount > 0 ? new String[1 - skippedCount] : requested;
                if (skippedCount > 0) {
                    if (skippedCount == 1) {
                        return;
                    }
                    if (!skipped.contains(notificationIndex)) {
                        remaining[0] = requested[0];
                    }
                }
                PermissionRequests.request(activity, requested, 1001);
                return;
            }
            result.success(granted);
            return;
        } else if (method.equals("isEncoderSupported")) {
            // All three AAC variants share one MIME type; an unrecognised encoder name yields
            // false.
            String encoder = (String) call.argument("encoder");
            if (Util.areEqual(encoder, "aacLc") || Util.areEqual(encoder, "aacEld") || Util.areEqual(encoder, "aacHe")) {
                mimeType = "audio/mp4a-latm";
            } else if (Util.areEqual(encoder, "amrNb")) {
                mimeType = "audio/3gpp";
            } else if (Util.areEqual(encoder, "amrWb")) {
                mimeType = "audio/amr-wb";
            } else if (Util.areEqual(encoder, "wav") || Util.areEqual(encoder, "pcm16bits")) {
                mimeType = "audio/raw";
            } else if (Util.areEqual(encoder, "opus")) {
                mimeType = "audio/opus";
            } else if (Util.areEqual(encoder, "flac")) {
                mimeType = "audio/flac";
            }
            if (mimeType != null) {
                // Raw PCM needs no encoder; other formats need a matching codec on the device.
                if (!mimeType.equals("audio/raw")) {
                    // Only encoders count: the first encoder listing the MIME type, compared
                    // without case, answers true.
                    MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
                    for (MediaCodecInfo info : codecInfos) {
                        if (info.isEncoder()) {
                            String[] supportedTypes = info.getSupportedTypes();
                            for (String supportedType : supportedTypes) {
                                if (supportedType != null && supportedType.equalsIgnoreCase(mimeType)) {
                                    result.success(supported);
                                    return;
                                }
                            }
                        }
                    }
                    supported = false;
                }
            } else {
                supported = false;
            }
            result.success(supported);
            return;
        }
        // A second create for an existing id answers success with null and keeps the original
        // recorder.
        boolean isCreate = method.equals("create");
        HashMap recorders = (HashMap) this.notifications;
        if (isCreate) {
            if (recorders.containsKey(recorderId)) {
                result.success(null);
                return;
            }
            try {
                // A constructor failure is reported with the exception message as details, and
                // nothing is stored.
                recorders.put(recorderId, new Recorder(appContext, recorderId, (MessageChannel) this.prefs));
                result.success(null);
                return;
            } catch (Exception e) {
                result.error("record", "Cannot create recorder.", e.getMessage());
                return;
            }
        }
        Recorder recorder = (Recorder) recorders.get(recorderId);
        if (recorder == null) {
            result.error("record", "Recorder has not yet been created or has already been disposed.", null);
            return;
        }
        RecorderExecutor executor = recorder.executor;
        MainThreadResult mainResult = new MainThreadResult(result);
        // start, startStream, stop and cancel are queued on the recorder's executor; state queries
        // and pause/resume go through query with a numeric selector. Unknown names fall through to
        // notImplemented.
        switch (method) {
            case "isRecording":
                recorder.query(mainResult, new RecorderQuery(recorder, 1));
                return;
            case "startStream": {
                RecordConfig config = ConfigParser.parse(call, appContext);
                // The legacy recorder cannot stream, so startStream is refused before any task is
                // queued.
                if (config.useLegacy) {
                    mainResult.error("record", "Cannot stream audio while using the legacy recorder", null);
                    return;
                }
                executor.execute(new StartTask(recorder, config, mainResult, 1));
                return;
            }
            case "cancel": {
                StopAction action = new StopAction(recorder, 1);
                executor.execute(new ResultTask(action, mainResult, recorder, 7));
                return;
            }
            case "resume":
                recorder.query(mainResult, new RecorderQuery(recorder, 0));
                return;
            case "isPaused":
                recorder.query(mainResult, new RecorderQuery(recorder, 2));
                return;
            case "stop": {
                StopAction action = new StopAction(recorder, 0);
                executor.execute(new ResultTask(action, mainResult, recorder, 7));
                return;
            }
            case "pause":
                recorder.query(mainResult, new RecorderQuery(recorder, 4));
                return;
            case "start": {
                RecordConfig config = ConfigParser.parse(call, appContext);
                executor.execute(new StartTask(recorder, config, mainResult, 0));
                return;
            }
            case "getAmplitude":
                recorder.query(mainResult, new RecorderQuery(recorder, 3));
                return;
            case "dispose":
                disposeRecorder(recorder, recorderId, mainResult);
                return;
            default:
                break;
        }
        result.notImplemented();
    }

    /**
     * Queues the dispose task, then detaches and clears both event streams and removes the id
     * right away, so later calls for this id report it as not created even while the dispose task
     * is still pending.
     */
    public void disposeRecorder(Recorder recorder, String recorderId, MainThreadResult result) {
        recorder.executor.execute(new DisposeTask(recorder, result));
        EventStream stateEvents = recorder.stateEvents;
        if (stateEvents != null) {
            stateEvents.setStreamHandler(null);
        }
        recorder.stateEvents = null;
        EventStream recordEvents = recorder.recordEvents;
        if (recordEvents != null) {
            recordEvents.setStreamHandler(null);
        }
        recorder.recordEvents = null;
        ((HashMap) notifications).remove(recorderId);
    }

    // Maps the child ids onto the parent's and refreshes both dispatchers when they changed.
    public boolean updateFilter(int windowIndex, MediaPeriodId mediaPeriodId) {
        // An unmappable period makes the method return false, and the caller then drops the event.
        Object childId = this.context;
        TimelineMapper timelineMapper = (TimelineMapper) this.notifications;
        MediaPeriodId mappedPeriodId;
        if (mediaPeriodId != null) {
            mappedPeriodId = timelineMapper.mapPeriodId(childId, mediaPeriodId);
            if (mappedPeriodId == null) {
                return false;
            }
        } else {
            mappedPeriodId = null;
        }
        int mappedWindowIndex = timelineMapper.mapWindowIndex(windowIndex, childId);
        LoadEventInfo loadEventInfo = (LoadEventInfo) this.prefs;
        // The event-dispatcher info in prefs is rebuilt only when the window index or period
        // changed; otherwise the existing object is kept.
        if (loadEventInfo.windowIndex != mappedWindowIndex || !Util.areEqual(loadEventInfo.mediaPeriodId, mappedPeriodId)) {
            this.prefs = new LoadEventInfo(timelineMapper.eventDispatcher.listeners, mappedWindowIndex, mappedPeriodId);
        }
        // The same check applies to the DRM dispatcher info held in scheduler.
        loadEventInfo = (LoadEventInfo) this.scheduler;
        if (loadEventInfo.windowIndex != mappedWindowIndex || !Util.areEqual(loadEventInfo.mediaPeriodId, mappedPeriodId)) {
            this.scheduler = new LoadEventInfo(timelineMapper.drmEventDispatcher.listeners, mappedWindowIndex, mappedPeriodId);
        }
        return true;
    }

    /**
     * Maps both media times into the parent's timeline and returns the original object when
     * neither changed, so an unchanged event needs no new allocation.
     */
    public LoadData translateTimestamp(LoadData loadData, MediaPeriodId mediaPeriodId) {
        TimelineMapper timelineMapper = (TimelineMapper) this.notifications;
        Object childId = this.context;
        long startTimeMs = timelineMapper.mapMediaTime(loadData.startTimeMs, childId);
        long endTimeMs = timelineMapper.mapMediaTime(loadData.endTimeMs, childId);
        if (startTimeMs == loadData.startTimeMs && endTimeMs == loadData.endTimeMs) {
            return loadData;
        }
        return new LoadData(loadData.dataType, loadData.trackType, loadData.trackFormat, loadData.selectionReason, loadData.selectionData, startTimeMs, endTimeMs);
    }

    /**
     * Each load callback follows one pattern: remap ids with updateFilter, skip the event if that
     * fails, then forward it with translated times to the dispatcher in prefs.
     */
    @Override
    public void onLoadStarted(int windowIndex, MediaPeriodId mediaPeriodId, LoadData loadData) {
        if (updateFilter(windowIndex, mediaPeriodId)) {
            ((LoadEventInfo) this.prefs).loadStarted(translateTimestamp(loadData, mediaPeriodId));
        }
    }

    @Override
    public void onLoadCancelled(int windowIndex, MediaPeriodId mediaPeriodId, LoadData loadData) {
        if (updateFilter(windowIndex, mediaPeriodId)) {
            ((LoadEventInfo) this.prefs).loadCancelled(translateTimestamp(loadData, mediaPeriodId));
        }
    }

    @Override
    public void onLoadError(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData, IOException error, boolean wasCancelled) {
        if (updateFilter(windowIndex, mediaPeriodId)) {
            ((LoadEventInfo) this.prefs).loadError(loadEvent, translateTimestamp(loadData, mediaPeriodId), error, wasCancelled);
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData) {
        if (updateFilter(windowIndex, mediaPeriodId)) {
            ((LoadEventInfo) this.prefs).loadCompleted(loadEvent, translateTimestamp(loadData, mediaPeriodId));
        }
    }

    @Override
    public void onLoadProgress(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData) {
        if (updateFilter(windowIndex, mediaPeriodId)) {
            ((LoadEventInfo) this.prefs).loadProgress(loadEvent, translateTimestamp(loadData, mediaPeriodId));
        }
    }

    @Override
    public void onLoadRetry(int windowIndex, MediaPeriodId mediaPeriodId, LoadEvent loadEvent, LoadData loadData) {
        if (updateFilter(windowIndex, mediaPeriodId)) {
            ((LoadEventInfo) this.prefs).loadRetry(loadEvent, translateTimestamp(loadData, mediaPeriodId));
        }
    }

    /**
     * Parses one subtitle sample into bitmap cues. The working buffer covers data[offset,
     * offset+length): offset 10 and length 50 give limit 60, position 10 and 50 bytes left. Input
     * that starts with a zlib header is inflated first; then sections are read until fewer than
     * three bytes remain, and each end section may produce one cue.
     */
    @Override
    public void decodeFrame(byte[] data, int offset, int length, SubtitleInputBuffer outputBuffer, ResultConsumer outputThrowableResultConsumer) {
        SubtitleState subtitleState = (SubtitleState) this.scheduler;
        ParsableByteArray buffer = (ParsableByteArray) this.context;
        buffer.reset(data, offset + length);
        buffer.setPosition(offset);
        ParsableByteArray inflated = (ParsableByteArray) this.prefs;
        // Zlib-compressed input (first byte 0x78) is inflated before parsing.
        inflate: {
            // The Inflater is created once and reused across frames; reset in the finally block
            // returns it to a clean state for the next frame.
            if (buffer.bytesLeft() > 0 && (buffer.data[buffer.position] & 255) == 120) {
                if (this.notifications == null) {
                    this.notifications = new Inflater();
                }
                Inflater storedInflater = (Inflater) this.notifications;
                if (buffer.bytesLeft() > 0) {
                    // The output buffer is given at least twice the compressed size before
                    // inflating.
                    if (inflated.data.length < buffer.bytesLeft()) {
                        inflated.ensureCapacity(buffer.bytesLeft() * 2);
                    }
                    Inflater inflater = storedInflater == null ? new Inflater() : storedInflater;
                    inflater.setInput(buffer.data, buffer.position, buffer.bytesLeft());
                    int inflatedLength = 0;
                    finished: {
                        try {
                            while (true) {
                                // The output doubles whenever it fills up. Finishing switches the
                                // working buffer to the inflated bytes; needing a dictionary or
                                // more input leaves the loop and parses the original bytes
                                // instead.
                                inflatedLength += inflater.inflate(inflated.data, inflatedLength, inflated.data.length - inflatedLength);
                                if (inflater.finished()) {
                                    inflated.setLimit(inflatedLength);
                                    break finished;
                                }
                                if (inflater.needsDictionary() || inflater.needsInput()) {
                                    break;
                                }
                                if (inflatedLength == inflated.data.length) {
                                    inflated.ensureCapacity(inflated.data.length * 2);
                                }
                            }
                        } catch (DataFormatException unused) {
                            // Not valid zlib data: parse the buffer as it is.
                        } finally {
                            inflater.reset();
                        }
                        break inflate;
                    }
                    buffer.reset(inflated.data, inflated.limit);
                }
            }
        }
        // Section state is cleared per frame so nothing carries over from the previous sample.
        subtitleState.planeWidth = 0;
        int[] colors = subtitleState.colors;
        ParsableByteArray bitmapData = subtitleState.bitmapData;
        subtitleState.planeHeight = 0;
        subtitleState.bitmapX = 0;
        subtitleState.bitmapY = 0;
        subtitleState.bitmapWidth = 0;
        subtitleState.bitmapHeight = 0;
        bitmapData.reset(0);
        subtitleState.colorsSet = false;
        ArrayList cues = new ArrayList();
        // Each section header is one type byte plus a two-byte length; a length running past the
        // limit ends parsing by moving to the limit.
        while (buffer.bytesLeft() >= 3) {
            int limit = buffer.limit;
            int sectionType = buffer.readUnsignedByte();
            int sectionLength = buffer.readUnsignedShort();
            int nextSection = buffer.position + sectionLength;
            SubtitleCue subtitle;
            if (nextSection > limit) {
                buffer.setPosition(limit);
                subtitle = null;
            } else {
                if (sectionType != 128) {
                    switch (sectionType) {
                        case 20: {
                            // Palette section: YCrCb entries converted to ARGB.
                            if (sectionLength % 5 != 2) {
                                break;
                            }
                            buffer.skipBytes(2);
                            Arrays.fill(colors, 0);
                            int entryCount = sectionLength / 5;
                            for (int entry = 0; entry < entryCount; entry++) {
                                int colorIndex = buffer.readUnsignedByte();
                                int y = buffer.readUnsignedByte();
                                int cr = buffer.readUnsignedByte();
                                int cb = buffer.readUnsignedByte();
                                int alpha = buffer.readUnsignedByte();
                                double luma = y;
                                double crOffset = cr - 128;
                                double cbOffset = cb - 128;
                                // Packs alpha<<24 | R<<16 | G<<8 | B with each channel clamped to
                                // 0–255. Example: y=128, cr=128, cb=128 give zero offsets, so
                                // R=G=B=128.
                                colors[colorIndex] = Util.constrainValue((int) (1.402 * crOffset + luma), 0, 255) << 16 | alpha << 24
                                        | Util.constrainValue((int) (luma - 0.34414 * cbOffset - crOffset * 0.71414), 0, 255) << 8
                                        | Util.constrainValue((int) (cbOffset * 1.772 + luma), 0, 255);
                            }
                            subtitleState.colorsSet = true;
                            break;
                        }
                        case 21: {
                            // Bitmap section: the first fragment carries the total size and dimensions.
                            if (sectionLength < 4) {
                                break;
                            }
                            buffer.skipBytes(3);
                            // The high bit of this byte marks the first fragment, which carries a
                            // three-byte total length that includes the four bytes of width and
                            // height, so the pixel data is total minus 4. Its payload starts after
                            // 11 bytes (4 header, 3 length, 4 dimensions): a section length of 100
                            // leaves 89 data bytes.
                            boolean isBaseSection = (128 & buffer.readUnsignedByte()) != 0;
                            int remaining = sectionLength - 4;
                            if (isBaseSection) {
                                if (remaining < 7) {
                                    break;
                                }
                                int totalLength = buffer.readUnsignedInt24();
                                if (totalLength < 4) {
                                    break;
                                }
                                subtitleState.bitmapWidth = buffer.readUnsignedShort();
                                subtitleState.bitmapHeight = buffer.readUnsignedShort();
                                totalLength -= 4;
                                bitmapData.reset(totalLength);
                                remaining = sectionLength - 11;
                            }
                            int position = bitmapData.position;
                            int dataLimit = bitmapData.limit;
                            // Fragments are appended until the declared size is reached; surplus
                            // bytes are skipped when the position jumps to the next section.
                            if (position < dataLimit && remaining > 0) {
                                int count = Math.min(remaining, dataLimit - position);
                                buffer.readBytes(bitmapData.data, position, count);
                                bitmapData.setPosition(position + count);
                            }
                            break;
                        }
                        case 22:
                            // Presentation section: plane size and bitmap position.
                            if (sectionLength < 19) {
                                break;
                            }
                            subtitleState.planeWidth = buffer.readUnsignedShort();
                            subtitleState.planeHeight = buffer.readUnsignedShort();
                            buffer.skipBytes(11);
                            subtitleState.bitmapX = buffer.readUnsignedShort();
                            subtitleState.bitmapY = buffer.readUnsignedShort();
                            break;
                        default:
                            break;
                    }
                    subtitle = null;
                } else {
                    // End section: build the cue from the collected run-length encoded bitmap.
                    int dataLimit;
                    // A cue is built only when plane and bitmap sizes are known, the whole bitmap
                    // was collected and a palette was seen; otherwise the end section just resets
                    // state.
                    if (subtitleState.planeWidth != 0 && subtitleState.planeHeight != 0 && subtitleState.bitmapWidth != 0
                            && subtitleState.bitmapHeight != 0 && (dataLimit = bitmapData.limit) != 0
                            && bitmapData.position == dataLimit && subtitleState.colorsSet) {
                        bitmapData.setPosition(0);
                        int pixelCount = subtitleState.bitmapWidth * subtitleState.bitmapHeight;
                        int[] pixels = new int[pixelCount];
                        int pixel = 0;
                        // A non-zero byte paints one pixel with that palette index. A zero byte is
                        // followed by a switch byte: 0 marks end of line and is skipped; bit 6
                        // extends the run length with the next byte to 14 bits; bit 7 reads a
                        // colour index, otherwise colours[0] is used. Example: 00 83 07 paints 3
                        // pixels of colours[7]. Runs are clipped at the pixel count.
                        while (pixel < pixelCount) {
                            int colorIndex = bitmapData.readUnsignedByte();
                            int next;
                            if (colorIndex != 0) {
                                next = pixel + 1;
                                pixels[pixel] = colors[colorIndex];
                            } else {
                                int switchBits = bitmapData.readUnsignedByte();
                                if (switchBits == 0) {
                                    continue;
                                }
                                int runLength = (switchBits & 64) == 0 ? switchBits & 63 : (switchBits & 63) << 8 | bitmapData.readUnsignedByte();
                                int runColor = (switchBits & 128) == 0 ? colors[0] : colors[bitmapData.readUnsignedByte()];
                                next = Math.min(runLength + pixel, pixelCount);
                                Arrays.fill(pixels, pixel, next, runColor);
                            }
                            pixel = next;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(pixels, subtitleState.bitmapWidth, subtitleState.bitmapHeight, Bitmap.Config.ARGB_8888);
                        float bitmapX = subtitleState.bitmapX;
                        float planeWidth = subtitleState.planeWidth;
                        float bitmapY = subtitleState.bitmapY;
                        float planeHeight = subtitleState.planeHeight;
                        float width = subtitleState.bitmapWidth / planeWidth;
                        float height = subtitleState.bitmapHeight / planeHeight;
                        // Position and size are fractions of the plane: a bitmap at x=480 on a
                        // 1920-wide plane starts at 0.25.
                        subtitle = new SubtitleCue(null, null, null, bitmap, bitmapY / planeHeight, 0, 0, bitmapX / planeWidth, 0, Integer.MIN_VALUE,
                                -Float.MAX_VALUE, width, height, false, Color.BLACK, Integer.MIN_VALUE, 0.0f);
                    } else {
                        subtitle = null;
                    }
                    // Clearing after each end section makes the next display set start without
                    // leftover data.
                    subtitleState.planeWidth = 0;
                    subtitleState.planeHeight = 0;
                    subtitleState.bitmapX = 0;
                    subtitleState.bitmapY = 0;
                    subtitleState.bitmapWidth = 0;
                    subtitleState.bitmapHeight = 0;
                    bitmapData.reset(0);
                    subtitleState.colorsSet = false;
                }
                // Moving to the declared section end skips any bytes the handlers did not read.
                buffer.setPosition(nextSection);
            }
            if (subtitle != null) {
                cues.add(subtitle);
            }
        }
        // The cues of this sample are handed to the consumer, even when the list is empty.
        outputThrowableResultConsumer.accept(new DelegatingSubtitleDecoder(cues, -9223372036854775807L, -9223372036854775807L));
    }
}
