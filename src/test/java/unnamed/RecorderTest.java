package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.bellazo.shimanxiu.shimanxiu.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private static final String RECORD = "com.bellazo.shimanxiu.shimanxiu/record";
    private static final String STATE = RECORD + "/events/state/r1";
    private static final String AUDIO = RECORD + "/events/record/r1";
    private static final String GONE = "error Recorder has not yet been created or has already been disposed.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private ReadingReminderPlugin channel;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        channel = new ReadingReminderPlugin(activity.messenger.peer, RECORD);
    }

    @Test
    public void listInputDevicesDescribesEachInput() throws Exception {
        setInputs(input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7, "Mic"), input(AudioDeviceInfo.TYPE_USB_DEVICE, 9, "USB"));
        Map<String, Object> usb = new HashMap<>();
        usb.put("id", "9");
        usb.put("label", "USB");
        usb.put("type", "usb");
        usb.put("sampleRates", Arrays.asList(16000, 48000));
        List<Map<String, Object>> devices = (List<Map<String, Object>>) call("listInputDevices");
        assertEquals(2, devices.size());
        assertEquals("builtIn", devices.get(0).get("type"));
        assertEquals(usb, devices.get(1));
        assertEquals("error Call missing mandatory parameter recorderId.", call("listInputDevices", new HashMap<>()));
    }

    @Test
    public void hasPermissionAsksForTheMicrophone() throws Exception {
        assertEquals(false, call("hasPermission", args("request", false)));
        List<Object> asked = send("hasPermission", args("request", true));
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(true), asked);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, call("hasPermission", args()));
        ((PermissionManager) ((ReadingReminderPlugin) activity.messenger.handlers.get(RECORD).listener).context).activity = null;
        assertEquals(false, call("hasPermission", args()));
    }

    @Test
    public void isEncoderSupportedNeedsAnEncoderForAac() throws Exception {
        assertEquals(true, call("isEncoderSupported", args("encoder", "wav")));
        assertEquals(true, call("isEncoderSupported", args("encoder", "pcm16bits")));
        assertEquals(false, call("isEncoderSupported", args("encoder", "aacLc")));
        assertEquals(false, call("isEncoderSupported", args("encoder", "mp3")));
        // reset drops the list MediaCodecList cached
        ShadowMediaCodecList.reset();
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
        assertEquals(true, call("isEncoderSupported", args("encoder", "aacLc")));
    }

    @Test
    public void createAndDisposeManageTheRecorderAndItsChannels() throws Exception {
        assertEquals(GONE, call("isRecording"));
        assertNull(call("create"));
        assertNull(call("create"));
        assertTrue(activity.messenger.handlers.containsKey(STATE) && activity.messenger.handlers.containsKey(AUDIO));
        assertNull(call("dispose"));
        assertFalse(activity.messenger.handlers.containsKey(STATE) || activity.messenger.handlers.containsKey(AUDIO));
        assertEquals(GONE, call("isRecording"));
        assertNull(call("create"));
        assertNull(call("dispose"));
    }

    @Test
    public void startWritesWhatTheMicrophoneGaveAndStopGivesThePath() throws Exception {
        byte[] audio = pattern(3000);
        call("create");
        String wav = folder.getRoot() + "/a.wav";
        Source source = feed(audio);
        assertNull(call("start", args("path", wav, "encoder", "wav", "sampleRate", 16000, "numChannels", 1)));
        assertEquals(true, call("isRecording"));
        await(source::drained);
        assertEquals(wav, call("stop"));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(new File(wav).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header.array(), 0, 4));
        assertEquals(36 + 3000, header.getInt(4));
        assertEquals("WAVEfmt ", new String(header.array(), 8, 8));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals(3000, header.getInt(40));
        assertArrayEquals(audio, Arrays.copyOfRange(header.array(), 44, header.capacity()));
        // Raw PCM, and AAC through the muxer (the stand-in encoder passes the samples on)
        assertArrayEquals(audio, recordFile("b.pcm", "pcm16bits", audio));
        assertArrayEquals(audio, recordFile("c.m4a", "aacLc", audio));

        feed(audio);
        call("start", args("path", folder.getRoot() + "/d.wav", "encoder", "wav"));
        assertNull(call("cancel"));
        assertFalse(new File(folder.getRoot(), "d.wav").exists());
        assertEquals("error wav cannot be streamed.", call("start", args("encoder", "wav")));
        assertEquals("error aacEld cannot record this configuration.", call("start", args("path", wav, "encoder", "aacEld")));
        assertEquals("error Unknown encoder: opus.", call("start", args("path", wav, "encoder", "opus")));
        call("dispose");
    }

    @Test
    public void startStreamSendsTheAudioOnceListened() throws Exception {
        byte[] audio = pattern(5000);
        call("create");
        assertNull(callOn(AUDIO, "listen"));
        feed(audio);
        assertNull(call("startStream", args("encoder", "pcm16bits", "sampleRate", 16000)));
        await(() -> streamed(false).length == audio.length);
        assertArrayEquals(audio, streamed(false));
        assertNull(call("stop"));

        // AAC comes as ADTS frames, each holding one encoder buffer
        activity.messenger.peer.received.clear();
        feed(audio);
        assertNull(call("startStream", args("encoder", "aacLc", "sampleRate", 16000)));
        await(() -> streamed(true).length == audio.length);
        assertArrayEquals(audio, streamed(true));
        call("stop");
        assertEquals("error Cannot stream audio while using the legacy recorder",
                call("startStream", args("encoder", "pcm16bits", "useLegacy", true)));
        call("dispose");
    }

    @Test
    public void pauseWritesNothingUntilResume() throws Exception {
        File file = new File(folder.getRoot(), "p.pcm");
        call("create");
        assertNull(callOn(STATE, "listen"));
        // Full-scale samples, without end
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                pause(5);
                for (int i = 0; i < size; i += 2) {
                    data[offset + i] = (byte) 0xFF;
                    data[offset + i + 1] = 0x7F;
                }
                return size;
            }
        });
        call("start", args("path", file.getPath(), "encoder", "pcm16bits", "sampleRate", 8000, "numChannels", 1));
        await(() -> file.length() > 0);
        assertNull(call("pause"));
        assertEquals(true, call("isPaused"));
        long length = file.length();
        pause(100);
        assertEquals(length, file.length());
        assertNull(call("resume"));
        assertEquals(false, call("isPaused"));
        await(() -> file.length() > length);
        Map<String, Double> amplitude = (Map<String, Double>) call("getAmplitude");
        assertTrue(amplitude.get("current") > -0.01 && amplitude.get("max") >= amplitude.get("current"));
        call("stop");
        assertEquals(Arrays.asList(1, 0, 1, 2), events(STATE));
        call("dispose");
    }

    @Test
    public void adtsHeaderDescribesTheFrame() throws Exception {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] frame = new AacDecoder(44100, 2, 2).write(ByteBuffer.wrap(new byte[10]), info);
        // AAC LC, 44.1 kHz (index 4), 2 channels, 17 bytes long
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x3F, (byte) 0xFC},
                Arrays.copyOf(frame, 7));
        assertEquals(17, frame.length);
        info.set(0, 2, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        assertNull(new AacDecoder(8000, 1, 2).write(ByteBuffer.wrap(new byte[2]), info));
        assertThrows(IllegalArgumentException.class, () -> new AacDecoder(12345, 1, 2));
    }

    @Test
    public void amplitudeIsThePeakInDbfs() {
        assertEquals(0.0, Recorder.dbfs(new byte[]{0, (byte) 0x80}, 2), 1e-9);
        assertEquals(-6.02, Recorder.dbfs(new byte[]{0, 0, 0, 0x40}, 4), 0.01);
        assertEquals(Recorder.FLOOR, Recorder.dbfs(new byte[4], 4), 0);
    }

    @Test
    public void configTakesDefaultsAndKnownDevicesOnly() {
        Context context = activity.getApplicationContext();
        RecordConfig config = ConfigParser.parse(new EventHolder(21, "start", new HashMap<>()), context);
        assertEquals(Arrays.asList(null, "aacLc", 128000, 44100, 2, null, false), Arrays.asList(config.path,
                config.encoder, config.bitRate, config.sampleRate, config.numChannels, config.device, config.useLegacy));
        AudioDeviceInfo mic = input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7, "Mic");
        setInputs(mic);
        assertEquals(mic, ConfigParser.parse(new EventHolder(21, "start", args("device", "7")), context).device);
        assertThrows(IllegalArgumentException.class,
                () -> ConfigParser.parse(new EventHolder(21, "start", args("device", "999")), context));
    }

    // An input device; the builder makes ports of no role, id, name or rates, typed as outputs.
    private static AudioDeviceInfo input(int type, int id, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        // AudioPort.ROLE_SOURCE
        ReflectionHelpers.setField(port, "mRole", 1);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mSamplingRates", new int[]{16000, 48000});
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    private void setInputs(AudioDeviceInfo... devices) {
        shadowOf(activity.getApplicationContext().getSystemService(AudioManager.class)).setInputDevices(Arrays.asList(devices));
    }

    // Records audio to a new file with the encoder and gives the file's bytes.
    private byte[] recordFile(String name, String encoder, byte[] audio) throws Exception {
        File file = new File(folder.getRoot(), name);
        Source source = feed(audio);
        assertNull(call("start", args("path", file.getPath(), "encoder", encoder, "sampleRate", 16000)));
        await(source::drained);
        assertEquals(file.getPath(), call("stop"));
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] pattern(int size) {
        byte[] audio = new byte[size];
        for (int i = 0; i < size; i++) audio[i] = (byte) (i * 7);
        return audio;
    }

    // Hands out the audio, a few hundred bytes a read, then nothing.
    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] audio;
        private volatile int position;

        Source(byte[] audio) {
            this.audio = audio;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            pause(2);
            int count = Math.min(Math.min(size, 600), audio.length - position);
            System.arraycopy(audio, position, data, offset, count);
            position += count;
            return count;
        }

        boolean drained() {
            return position == audio.length;
        }
    }

    private static Source feed(byte[] audio) {
        Source source = new Source(audio);
        ShadowAudioRecord.setSource(source);
        return source;
    }

    // The events the Dart end got on a channel; the audio ones joined (without ADTS headers).
    private List<Object> events(String name) {
        List<Object> events = new ArrayList<>();
        for (ByteBuffer message : activity.messenger.peer.receivedOn(name)) {
            DefaultValues.methodCodec.decodeEnvelope(message.duplicate(), new Answer(events));
        }
        return events;
    }

    private byte[] streamed(boolean adts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Object event : events(AUDIO)) {
            byte[] bytes = (byte[]) event;
            int start = 0;
            if (adts) {
                // Sync word 0xFFF, and the frame's whole length in the header
                assertEquals(0xFFF0, ((bytes[0] & 0xFF) << 8 | (bytes[1] & 0xF0)));
                assertEquals(bytes.length, (bytes[3] & 3) << 11 | (bytes[4] & 0xFF) << 3 | (bytes[5] & 0xFF) >> 5);
                start = 7;
            }
            joined.write(bytes, start, bytes.length - start);
        }
        return joined.toByteArray();
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("recorderId", "r1");
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        return arguments;
    }

    private Object call(String method) throws Exception {
        return call(method, args());
    }

    // Calls as the Dart end does and waits for the answer: the value, or "error " and the message.
    private Object call(String method, Map<String, Object> arguments) throws Exception {
        List<Object> answers = send(method, arguments);
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private Object callOn(String name, String method) throws Exception {
        List<Object> answers = new ArrayList<>();
        new ReadingReminderPlugin(activity.messenger.peer, name).invokeMethod(method, null, new Answer(answers));
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private List<Object> send(String method, Map<String, Object> arguments) {
        List<Object> answers = new ArrayList<>();
        channel.invokeMethod(method, arguments, new Answer(answers));
        return answers;
    }

    // Runs the main looper until the condition holds.
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            pause(2);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // Collects the answers: values, or "error " and the message.
    private static final class Answer implements MethodResult {
        private final List<Object> answers;

        Answer(List<Object> answers) {
            this.answers = answers;
        }

        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add("error " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }
    }
}
