/*
 * Drives the running app end to end the way the Flutter side would: each call goes through a
 * channel built on the messenger's peer, waits for its reply and prints it. The run saves a
 * reminder, imports a backup by answering the document picker by hand, then records about a third
 * of a second of a fed-in tone to WAV. Calls that need a user step are sent first and printed only
 * after that step, because their reply can only come after it.
 */
package com.bellazo.shimanxiu.shimanxiu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import unnamed.ReadingReminderPlugin;
import unnamed.Reply;

/**
 * Starts the app under Robolectric and plays the Flutter UI on the messenger's Dart end, printing
 * each reply. Run it with: mvn -B test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private MainActivity activity;

    /**
     * Only sends the call; the reply is filled in later, so each caller decides when to wait on
     * it.
     */
    private Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new ReadingReminderPlugin(activity.messenger.peer, "com.bellazo.shimanxiu.shimanxiu/" + channel)
                .invokeMethod(method, arguments, reply);
        return reply;
    }

    /**
     * Waits for the answer and prints the error, the not-implemented mark or the value, but
     * returns the raw value, so stop's file path reaches the caller.
     */
    private Object print(String call, Reply reply) {
        reply.await();
        Object answer = reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage
                : reply.notImplemented ? "not implemented" : reply.value;
        System.out.println(call + " -> " + answer);
        return reply.value;
    }

    private Object call(String channel, String method, Object arguments) {
        return print(channel + " " + method, send(channel, method, arguments));
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted up front so the reminder save and the microphone are not refused; without
        // notifications allowed, save answers an error.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.RECORD_AUDIO");

        call("reminder", "save", Map.of("hour", 21, "minute", 0, "enabled", true));
        call("reminder", "getStatus", null);

        Uri document = Uri.parse("content://documents/backup.json");
        shadowOf(activity.getContentResolver()).registerInputStream(document,
                new ByteArrayInputStream("{\"poems\":[]}".getBytes(StandardCharsets.UTF_8)));
        // Sent without waiting, because the import is answered only after the picker result below.
        Reply imported = send("backup", "import", null);
        // The user picks the document in the picker.
        activity.onActivityResult(30972, Activity.RESULT_OK, new Intent().setData(document));
        print("backup import", imported);

        // The microphone hears a 440 Hz tone, 16000 samples a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the wave carries on without a jump between buffers.
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first; an odd size leaves its last
                // byte unwritten.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // Amplitude 8000 against a 32767 full scale, 440 cycles in every 16000
                    // samples.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // Samples arrive in real time: 32 bytes a millisecond.
                try {
                    // 16000 samples of 2 bytes make 32000 bytes a second, so a 3200-byte read
                    // sleeps 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Reports only whole samples, matching the bytes filled above: a size of 641
                // returns 640.
                return size & ~1;
            }
        });
        String wav = new File(activity.getCacheDir(), "example.wav").getPath();
        call("record", "create", Map.of("recorderId", "example"));
        // The bit rate matches the stream: 16000 samples × 16 bits × 1 channel = 256000 bits a
        // second.
        call("record", "start", Map.of("recorderId", "example", "path", wav, "encoder", "wav",
                "sampleRate", 16000, "numChannels", 1, "bitRate", 256000));
        // Lets about 300 ms of tone, some 9600 bytes, be captured before the amplitude and stop
        // calls.
        Thread.sleep(300);
        call("record", "getAmplitude", Map.of("recorderId", "example"));
        // stop answers with the file path, which print hands back as the value.
        Object path = call("record", "stop", Map.of("recorderId", "example"));
        System.out.println("recorded " + new File((String) path).length() + " bytes of WAV");
        call("record", "dispose", Map.of("recorderId", "example"));
    }
}
