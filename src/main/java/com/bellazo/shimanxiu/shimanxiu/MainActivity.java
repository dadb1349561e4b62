/*
 * Connects three channel names on the messenger to handlers: reminder, backup and record. Reminder
 * calls run against a scheduler on a background worker. A notification-permission request parks
 * its answer until onRequestPermissionsResult. Backup calls open a system document picker, and
 * onActivityResult checks the returned URI and hands it to a copy task on a new thread. onResume
 * refreshes the reminder schedule and onStop stops the worker.
 */
package com.bellazo.shimanxiu.shimanxiu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;

import unnamed.BackgroundWorker;
import unnamed.BaseActivity;
import unnamed.DocumentCopyTask;
import unnamed.EventHolder;
import unnamed.ExportRequest;
import unnamed.FileCopyTask;
import unnamed.FileTarget;
import unnamed.ImportRequest;
import unnamed.MainThreadResult;
import unnamed.MethodResult;
import unnamed.PermissionManager;
import unnamed.ReadingReminderPlugin;
import unnamed.Util;

public final class MainActivity extends BaseActivity {
    /**
     * Passed as the last int argument to both copy tasks in onActivityResult.
     */
    public static final int NO_FLAGS = 0;

    /**
     * Its scheduler field holds the scheduler built from this activity; its notifications field
     * holds the answer of a pending permission request, or null.
     */
    public ReadingReminderPlugin permissionHelper;
    public ReadingReminderPlugin reminderHelper;
    public ReadingReminderPlugin backupHelper;
    /**
     * target holds the file to export and the caller's result from the export call until
     * onActivityResult; busy blocks a second copy.
     */
    public ExportRequest exportRequest;
    /**
     * pendingResult holds the import caller's result until a document is chosen; busy blocks a
     * second copy.
     */
    public ImportRequest importRequest;
    public BackgroundWorker worker;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new ReadingReminderPlugin();
        // Built with the activity as its context; every reminder call and onResume read it through
        // this field.
        permissionHelper.scheduler = new ReadingReminderPlugin(this);
        importRequest = new ImportRequest(this);
        exportRequest = new ExportRequest(this);
        worker = new BackgroundWorker();
        reminderHelper = new ReadingReminderPlugin(messenger, "com.bellazo.shimanxiu.shimanxiu/reminder");
        reminderHelper.setListener(this::onReminderCall);
        backupHelper = new ReadingReminderPlugin(messenger, "com.bellazo.shimanxiu.shimanxiu/backup");
        backupHelper.setListener(this::onBackupCall);
        // The recorder role: context holds the permission manager, prefs the messenger and
        // notifications the recorders by id.
        PermissionManager permissions = new PermissionManager(this);
        addPermissionManager(permissions);
        ReadingReminderPlugin recorders = new ReadingReminderPlugin();
        recorders.context = permissions;
        recorders.prefs = messenger;
        recorders.notifications = new HashMap<>();
        recorders.attach(getApplicationContext());
        // The recorders object is itself the listener of the record channel, so its fields must be
        // set before this line.
        new ReadingReminderPlugin(messenger, "com.bellazo.shimanxiu.shimanxiu/record").setListener(recorders);
    }

    // Reminder calls run in order on the worker; their answers reach the caller on the main thread.
    private void onReminderCall(EventHolder call, MethodResult result) {
        MethodResult answer = new MainThreadResult(result);
        // Read once on the calling thread and captured by the task queued below.
        ReadingReminderPlugin scheduler = (ReadingReminderPlugin) permissionHelper.scheduler;
        worker.execute(() -> {
            switch (call.method) {
                case "getStatus":
                    answer.success(scheduler.buildStatus());
                    return;
                case "save":
                    try {
                        // A failed cast or any exception thrown by saveReminder is caught and
                        // answered as a "reminder" error with the exception's message.
                        answer.success(scheduler.saveReminder((Integer) call.argument("hour"),
                                (Integer) call.argument("minute"), (Boolean) call.argument("enabled")));
                    } catch (Exception e) {
                        answer.error("reminder", e.getMessage(), null);
                    }
                    return;
                case "requestPermission":
                    ((SharedPreferences) scheduler.prefs).edit().putBoolean("asked", true).commit();
                    // Below Android 13 there is no runtime notification permission, so the status
                    // is answered at once.
                    if (scheduler.canNotify() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        answer.success(scheduler.buildStatus());
                        return;
                    }
                    // onRequestPermissionsResult answers once the user has chosen.
                    permissionHelper.notifications = answer;
                    // This runs on the worker, so requestPermissions is posted to the UI thread;
                    // 44046 is the code onRequestPermissionsResult checks for.
                    runOnUiThread(() -> requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 44046));
                    return;
                default:
                    answer.notImplemented();
            }
        });
    }

    /**
     * Answers nothing directly for export or import: the result is kept and answered in
     * onActivityResult under code 30971 for export or 30972 for import.
     */
    private void onBackupCall(EventHolder call, MethodResult result) {
        if ("export".equals(call.method)) {
            // Stored before the picker opens so onActivityResult can find the source file and the
            // result to answer.
            exportRequest.target = new FileTarget(new File((String) call.argument("path")), result);
            // The "name" argument becomes the suggested file name in the create-document picker.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, (String) call.argument("name")), 30971);
        } else if ("import".equals(call.method)) {
            importRequest.pendingResult = result;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), 30972);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, so the schedule is rebuilt after
        // the user leaves the permission dialog or settings.
        if (permissionHelper != null) ((ReadingReminderPlugin) permissionHelper.scheduler).refreshSchedule(true);
    }

    @Override
    public final void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        if (permissions == null) throw new NullPointerException();
        if (grantResults == null) throw new NullPointerException();
        // Only code 44046 is handled here; every other code goes to the superclass.
        if (permissionHelper != null && requestCode == 44046) {
            ReadingReminderPlugin helper = permissionHelper;
            MethodResult callback = (MethodResult) helper.notifications;
            // Cleared before answering, so a second result for the same code finds null and
            // answers nothing.
            helper.notifications = null;
            if (callback != null) {
                callback.success(((ReadingReminderPlugin) helper.scheduler).buildStatus());
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onStop() {
        if (worker != null) {
            worker.stop();
        }
        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (importRequest != null) {
            Activity activity = importRequest.activity;
            if (requestCode == 30972) {
                MethodResult result = importRequest.pendingResult;
                // Returns when no import is pending or a copy is already running, so a repeated
                // result cannot start a second copy.
                if (result == null || importRequest.busy) return;
                if (resultCode == RESULT_CANCELED) {
                    importRequest.pendingResult = null;
                    // A cancelled picker answers success with null rather than an error.
                    result.success(null);
                    return;
                }
                Uri uri = data != null ? data.getData() : null;
                String scheme = uri != null ? uri.getScheme() : null;
                if (resultCode != RESULT_OK || !Util.areEqual(scheme, "content") || data.getClipData() != null) {
                    importRequest.pendingResult = null;
                    result.error("invalid_file", "Select one document", null);
                    return;
                }
                // Set before the thread starts, so a result that arrives during the copy is
                // ignored by the check above.
                importRequest.busy = true;
                ContentResolver resolver = activity.getApplicationContext().getContentResolver();
                // The picked document is copied into this directory under the app cache.
                File tempDir = new File(activity.getCacheDir(), "shimanxiu-backup-imports");
                new Thread(new FileCopyTask(tempDir, resolver, uri, importRequest, result, NO_FLAGS)).start();
                return;
            }
        }
        // A result with any other code, including 30972 when importRequest is null, goes to the
        // superclass.
        if (exportRequest == null || requestCode != 30971) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        FileTarget target = exportRequest.target;
        if (target == null) return;
        MethodResult result = target.result;
        if (exportRequest.busy) return;
        if (resultCode == RESULT_CANCELED) {
            exportRequest.target = null;
            // A cancelled export answers FALSE, not an error.
            result.success(Boolean.FALSE);
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        String scheme = uri != null ? uri.getScheme() : null;
        // Unlike import, clip data is not checked here.
        if (resultCode != RESULT_OK || !Util.areEqual(scheme, "content")) {
            exportRequest.target = null;
            result.error("unconfirmed", "No file destination returned", null);
            return;
        }
        exportRequest.busy = true;
        ContentResolver resolver = exportRequest.context.getApplicationContext().getContentResolver();
        new Thread(new DocumentCopyTask(resolver, uri, target, exportRequest, NO_FLAGS)).start();
    }
}
