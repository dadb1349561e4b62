/*
 * Tests the recorder channel as the Flutter side uses it: every call names recorder r1, and the
 * per-recorder state and record event channels carry what the platform sends back. The microphone
 * is a shadow source feeding a known byte pattern, so written files and streamed events can be
 * compared byte for byte. Recording runs in the background, so tests wait with Reply.until for the
 * source to be drained or the file to grow before they check anything. The last test checks the
 * ADTS header built for a single AAC frame.
 */
package unnamed;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.media.*;

import com.bellazo.shimanxiu.shimanxiu.MainActivity;

import java.io.File;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private static final String RECORD = "com.bellazo.shimanxiu.shimanxiu/record";
    /**
     * Event channel names append the event kind and the recorder id to the record channel's name.
     */
    private static final String STATE = RECORD + "/events/state/r1";
    private static final String AUDIO = RECORD + "/events/record/r1";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ReadingReminderPlugin channel = new ReadingReminderPlugin(activity.messenger.peer, RECORD);

    @Test
    public void listInputDevices() {
        // Made an input: the builder's port has no role, name, rates or id
        AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build();
        // The reported id comes from the handle's mId and the label from mName.
        Object port = getField(usb, "mPort");
        setField(port, "mRole", 1); // AudioPort.ROLE_SOURCE
        setField(port, "mName", "USB");
        setField(port, "mSamplingRates", new int[]{16000, 48000});
        setField(getField(port, "mHandle"), "mId", 9);
        shadowOf(activity.getSystemService(AudioManager.class)).setInputDevices(List.of(usb));
        // The id is reported as a string and the device type as a short word.
        assertEquals(List.of(Map.of("id", "9", "label", "USB", "type", "usb", "sampleRates", List.of(16000, 48000))),
                call("listInputDevices"));
        Reply noId = new Reply();
        channel.invokeMethod("listInputDevices", Map.of(), noId);
        // Every call needs recorderId, and an empty map is refused with this message.
        assertEquals("Call missing mandatory parameter recorderId.", noId.errorMessage);
    }

    @Test
    public void hasPermissionAsksTheUser() {
        Reply asked = new Reply();
        channel.invokeMethod("hasPermission", Map.of("recorderId", "r1", "request", true), asked);
        // The request goes to the system with code 1001, and the answer waits for its result.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, new String[]{RECORD_AUDIO}, new int[]{0});
        assertEquals(true, asked.await().value);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // Once the permission is granted, asking without a request answers true straight away.
        assertEquals(true, call("hasPermission", "request", false));
    }

    @Test
    public void isEncoderSupportedNeedsAnEncoderForAac() {
        // With no AAC encoder in the codec list, aacLc is unsupported.
        assertEquals(false, call("isEncoderSupported", "encoder", "aacLc"));
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build()).build());
        assertEquals(true, call("isEncoderSupported", "encoder", "aacLc"));
    }

    @Test
    public void createAndDispose() {
        Set<String> channels = activity.messenger.handlers.keySet();
        // create answers null both times and registers the state and record event handlers.
        assertNull(call("create"));
        assertNull(call("create"));
        assertTrue(channels.containsAll(List.of(STATE, AUDIO)));
        // dispose removes both event handlers, after which calls for r1 answer an error.
        assertNull(call("dispose"));
        assertFalse(channels.contains(STATE) || channels.contains(AUDIO));
        assertEquals("Recorder has not yet been created or has already been disposed.", call("isRecording"));
    }

    @Test
    public void stopGivesTheRecordedFile() throws Exception {
        String path = activity.getFilesDir() + "/a.wav";
        call("create");
        Source source = new Source(3000);
        // Started without sampleRate or numChannels, the WAV recording comes out at 44100 Hz,
        // stereo, 16-bit, as the header shows.
        assertNull(call("start", "path", path, "encoder", "wav"));
        assertEquals(true, call("isRecording"));
        // Waits until the whole 3000-byte pattern has been read before stopping.
        Reply.until(() -> source.position == 3000);
        assertEquals(path, call("stop"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Path.of(path))).order(ByteOrder.LITTLE_ENDIAN);
        // "RIFF", its size, channels, rate, bits, data size
        assertEquals(List.of("RIFF", 3036, (short) 2, 44100, (short) 16, 3000), List.of(new String(wav.array(), 0, 4),
                wav.getInt(4), wav.getShort(22), wav.getInt(24), wav.getShort(34), wav.getInt(40)));
        // The 44-byte header is followed by exactly the source bytes, and the RIFF size is 3000 +
        // 36 = 3036.
        assertArrayEquals(source.audio, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
        // AAC goes through the encoder and MediaMuxer into the file.
        String m4a = activity.getFilesDir() + "/a.m4a";
        Source aac = new Source(3000);
        call("start", "path", m4a, "encoder", "aacLc");
        Reply.until(() -> aac.position == 3000);
        assertEquals(m4a, call("stop"));
        assertTrue(new File(m4a).length() > 0);
        // A WAV file needs a path.
        assertNotNull(call("start", "encoder", "wav"));
        call("start", "path", path, "encoder", "wav");
        // cancel stops the recording and deletes the file being written.
        assertNull(call("cancel"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void startStreamSendsTheAudio() {
        call("create");
        // The legacy recorder cannot stream, so startStream refuses it.
        assertEquals("Cannot stream audio while using the legacy recorder", call("startStream", "useLegacy", true));
        // Listens first, so the audio events are sent to the peer.
        listen(AUDIO);
        Source source = new Source(5000);
        // A path given to startStream is not used: the audio goes to the events, not to a file.
        File file = new File(activity.getFilesDir(), "s.pcm");
        assertNull(call("startStream", "encoder", "pcm16bits", "path", file.getPath()));
        Reply.until(() -> !events(AUDIO).isEmpty());
        byte[] first = (byte[]) events(AUDIO).get(0);
        // The first event holds the start of the pattern, for as many bytes as that event carries.
        assertArrayEquals(Arrays.copyOf(source.audio, first.length), first);
        assertNull(call("stop"));
        // For a stream, stop answers null, and no file appears at the given path.
        assertFalse(file.exists());
    }

    @Test
    public void pauseWritesNothingUntilResume() {
        File file = new File(activity.getFilesDir(), "p.pcm");
        call("create");
        listen(STATE);
        // A 1 MiB pattern keeps the source supplying bytes through pause and resume.
        new Source(1 << 20);
        call("start", "path", file.getPath(), "encoder", "pcm16bits");
        Reply.until(() -> file.length() > 0);
        call("pause");
        assertEquals(true, call("isPaused"));
        long length = file.length();
        // Sleeps 100 ms during the pause, and the file must not grow meanwhile.
        LockSupport.parkNanos(100_000_000);
        assertEquals(length, file.length());
        call("resume");
        assertEquals(false, call("isPaused"));
        Reply.until(() -> file.length() > length);
        // The pattern nears full scale
        assertTrue(((Map<String, Double>) call("getAmplitude")).get("current") > -1);
        call("stop");
        // The state values the Dart end received, in order, across start, pause, resume and stop.
        assertEquals(List.of(1, 0, 1, 2), events(STATE));
    }

    @Test
    public void adtsHeaderDescribesTheFrame() {
        // Ten payload bytes plus a 7-byte header make the 17-byte frame.
        byte[] frame = new AacDecoder(44100, 2, 2).write(ByteBuffer.wrap(new byte[10]), new MediaCodec.BufferInfo());
        // AAC LC, 44.1 kHz (index 4), 2 channels, 17 bytes long
        assertEquals(0xFFF15080023FFCL, ByteBuffer.wrap(frame).getLong() >>> 8);
        assertEquals(17, frame.length);
    }

    // The microphone from now on: size bytes of a pattern, 600 a read.
    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Byte i holds i × 7 cut down to a byte, so byte 40 is 280 − 256 = 24.
         */
        final byte[] audio;
        /**
         * volatile because the test thread polls it while the recording thread reads from the
         * source.
         */
        volatile int position;

        Source(int size) {
            audio = new byte[size];
            for (int i = 0; i < size; i++) audio[i] = (byte) (i * 7);
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Waits 2 ms on every read, so the recorder must read repeatedly; 3000 bytes take five
            // reads of 600.
            LockSupport.parkNanos(2_000_000);
            int count = Math.min(Math.min(size, 600), audio.length - position);
            System.arraycopy(audio, position, data, offset, count);
            position += count;
            // Once the pattern is used up, each read returns 0 bytes.
            return count;
        }
    }

    // The events the Dart end got on a channel.
    private List<Object> events(String name) {
        List<Object> events = new ArrayList<>();
        // Decodes each message as an envelope; duplicate leaves the stored buffer's position where
        // it was, so a later call can decode it again.
        for (ByteBuffer message : activity.messenger.peer.receivedOn(name)) {
            Reply reply = new Reply();
            DefaultValues.methodCodec.decodeEnvelope(message.duplicate(), reply);
            events.add(reply.value);
        }
        return events;
    }

    private void listen(String name) {
        // A listen call on the event channel makes the platform start sending events on it.
        new ReadingReminderPlugin(activity.messenger.peer, name).invokeMethod("listen", null, new Reply());
    }

    // Calls as the Dart end does: the answer or error message.
    private Object call(String method, Object... keyValues) {
        // recorderId r1 is always present, and the key-value pairs add to it or replace it.
        Map<String, Object> arguments = new HashMap<>(Map.of("recorderId", "r1"));
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        Reply reply = new Reply();
        channel.invokeMethod(method, arguments, reply);
        reply.await();
        // Returns the error message when there is one, so tests can compare error text and values
        // in the same way.
        return reply.errorMessage != null ? reply.errorMessage : reply.value;
    }
}
