/*
 * Checks the activity's platform channels from the Flutter side: each test gets a fresh activity,
 * sends calls through a channel on the messenger's peer and plays the document picker by calling
 * the activity's result callback by hand. Import and export each start a picker with their own
 * request code and answer only once the result arrives, with an error code or a plain value for
 * cancels and bad picks. The last test checks that reminder calls are still answered after the
 * activity has been stopped and restarted.
 */
package com.bellazo.shimanxiu.shimanxiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ReadingReminderPlugin;
import unnamed.Reply;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNELS = "com.bellazo.shimanxiu.shimanxiu/";
    /**
     * Tests register a stream for this URI on the shadow content resolver, either to give it bytes
     * to read or to catch the bytes written to it.
     */
    private static final Uri DOCUMENT = Uri.parse("content://documents/backup.json");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so the channels are
        // registered before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
    }

    /**
     * Does not wait, because picker-driven calls are answered only after onActivityResult; each
     * test awaits or checks the answer count as its case needs.
     */
    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new ReadingReminderPlugin(activity.messenger.peer, CHANNELS + channel).invokeMethod(method, arguments, reply);
        return reply;
    }

    @Test
    public void startRegistersTheReminderBackupAndRecordChannels() {
        assertEquals("android", ((Map) call("reminder", "getStatus", null).await().value).get("platform"));
        // An unknown backup method is answered at once as not implemented, with no await needed.
        assertTrue(call("backup", "other", null).notImplemented);
        Reply created = call("record", "create", Map.of("recorderId", "r1"));
        // create answers exactly once and carries no error code.
        assertEquals(1, created.answers);
        assertNull(created.errorCode);
    }

    @Test
    public void importCopiesThePickedDocumentIntoTheCache() throws Exception {
        Reply reply = call("backup", "import", null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(30972, picker.requestCode);
        // Registered after the picker starts, which is enough because the document is read only
        // when the result arrives.
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(new byte[]{1, 2, 3}));

        activity.onActivityResult(30972, Activity.RESULT_OK, new Intent().setData(DOCUMENT));

        // The answer is the path of the copy in the cache, and the copy must hold the picked bytes
        // unchanged.
        File copy = new File((String) reply.await().value);
        assertEquals(new File(activity.getCacheDir(), "shimanxiu-backup-imports"), copy.getParentFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // busy is cleared after the copy, so a later import is not ignored.
        assertFalse(activity.importRequest.busy);
    }

    @Test
    public void importAnswersCancelBadPicksBusyAndUnreadableDocuments() {
        Reply cancelled = call("backup", "import", null);
        // A cancel is answered once, straight away, with a null value.
        activity.onActivityResult(30972, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.answers);
        assertNull(cancelled.value);

        Reply file = call("backup", "import", null);
        // A file: URI is answered with invalid_file rather than read.
        activity.onActivityResult(30972, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.json")));
        assertEquals("invalid_file", file.errorCode);

        Reply several = call("backup", "import", null);
        Intent two = new Intent().setData(DOCUMENT);
        two.setClipData(ClipData.newRawUri("a", DOCUMENT));
        // A result that carries clip data is refused, even though its data URI is one that can be
        // read.
        activity.onActivityResult(30972, Activity.RESULT_OK, two);
        assertEquals("invalid_file", several.errorCode);

        Reply busy = call("backup", "import", null);
        // While busy is set, the result is ignored and this reply stays unanswered; busy is
        // cleared afterwards so the next case is handled.
        activity.importRequest.busy = true;
        activity.onActivityResult(30972, Activity.RESULT_CANCELED, null);
        assertEquals(0, busy.answers);
        activity.importRequest.busy = false;

        Reply unreadable = call("backup", "import", null);
        // No stream is registered for this URI, so opening it fails and the answer is
        // import_failed.
        activity.onActivityResult(30972, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/missing")));
        assertEquals("import_failed", unreadable.await().errorCode);
        // The failed copy leaves no file behind in the import folder.
        assertEquals(0, new File(activity.getCacheDir(), "shimanxiu-backup-imports").list().length);
    }

    @Test
    public void exportWritesTheFileIntoThePickedDocument() throws Exception {
        File backup = new File(activity.getFilesDir(), "backup.json");
        Files.write(backup.toPath(), new byte[]{4, 5, 6});
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", backup.getPath());
        arguments.put("name", "shimanxiu.json");
        // export takes the path of the file to copy and the name suggested to the picker.
        Reply reply = call("backup", "export", arguments);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("shimanxiu.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(30971, picker.requestCode);
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, document);

        // The file is copied into the document only once the picked URI comes back.
        activity.onActivityResult(30971, Activity.RESULT_OK, new Intent().setData(DOCUMENT));

        assertEquals(true, reply.await().value);
        assertArrayEquals(new byte[]{4, 5, 6}, document.toByteArray());
        // target is cleared after the write.
        assertNull(activity.exportRequest.target);
    }

    @Test
    public void exportAnswersFalseOnCancelAndUnconfirmedWithoutDocument() {
        // /none is never read, since neither case here gets as far as copying.
        Map<String, Object> arguments = Map.of("path", "/none", "name", "a.json");
        Reply cancelled = call("backup", "export", arguments);
        // A cancel answers false straight away, with no error.
        activity.onActivityResult(30971, Activity.RESULT_CANCELED, null);
        assertEquals(false, cancelled.value);

        Reply noDocument = call("backup", "export", arguments);
        // An OK result with no URI is answered with unconfirmed, and the target is cleared all the
        // same.
        activity.onActivityResult(30971, Activity.RESULT_OK, new Intent());
        assertEquals("unconfirmed", noDocument.errorCode);
        assertNull(activity.exportRequest.target);
    }

    @Test
    public void reminderCallsAreAnsweredAgainAfterTheWorkerStops() {
        // Stopping the activity stops the reminder worker, and restart and resume must start it
        // again before getStatus can be answered.
        controller.pause().stop();
        controller.restart().resume();
        assertEquals("android", ((Map) call("reminder", "getStatus", null).await().value).get("platform"));
    }
}
