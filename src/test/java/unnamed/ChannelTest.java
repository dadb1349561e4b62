/*
 * Tests the method channel over an in-process messenger: one channel object is bound to the
 * messenger and another to its peer under the same name, so a call on one reaches the handler set
 * on the other. The tests cover argument types passing through the codec, the three kinds of
 * answer and how they reach the caller, removing a handler, options handed over with a handler,
 * calls in the other direction and the codec's refusal of bad input. Answers are checked without
 * waiting, so in this setup delivery and reply both finish inside invokeMethod.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ChannelTest {
    private final LocalMessenger platform = new LocalMessenger();
    private final ReadingReminderPlugin platformChannel = new ReadingReminderPlugin(platform, "test/channel");
    /**
     * Same name on the peer side; this is the caller that the platform-side handler answers.
     */
    private final ReadingReminderPlugin dartChannel = new ReadingReminderPlugin(platform.peer, "test/channel");

    @Test
    public void handlerGetsCallWithTypedArgumentsAndItsAnswerReachesSender() {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // Covers each supported type, including a null value, a long beyond int range, text
        // outside ASCII and nested lists.
        arguments.put("none", null);
        arguments.put("flag", true);
        arguments.put("int", 7);
        arguments.put("long", 1L << 40);
        arguments.put("double", 2.5);
        arguments.put("text", "诗");
        arguments.put("list", Arrays.asList(1, "two", Arrays.asList(3L)));
        arguments.put("bytes", new byte[]{1, 2, 3});
        List<EventHolder> calls = new ArrayList<>();
        platformChannel.setListener((call, result) -> {
            calls.add(call);
            // Answers with the list it received, so the reply shows the round trip back through
            // the codec.
            result.success(call.argument("list"));
        });
        Reply reply = new Reply();

        dartChannel.invokeMethod("save", arguments, reply);

        EventHolder call = calls.get(0);
        assertEquals("save", call.method);
        Map received = (Map) call.arguments;
        // Map.equals compares byte arrays by identity, so the bytes are checked separately and
        // removed before the rest of the map is compared.
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) received.remove("bytes"));
        arguments.remove("bytes");
        assertEquals(arguments, received);
        // 1L << 40 does not fit in an int and arrives as a Long, while 7 arrives as an Integer, or
        // the map comparison above would fail.
        assertEquals(Long.class, received.get("long").getClass());
        assertEquals(Arrays.asList(1, "two", Arrays.asList(3L)), reply.value);
        assertEquals(1, reply.answers);
    }

    @Test
    public void errorsExceptionsAndMissingHandlersAnswerTheSender() {
        platformChannel.setListener((call, result) -> {
            switch (call.method) {
                case "fail":
                    result.error("code", "message", Arrays.asList("details"));
                    return;
                case "throw":
                    // An exception thrown by the handler becomes an error answer that carries its
                    // message.
                    throw new IllegalStateException("broken");
                default:
                    result.notImplemented();
            }
        });
        Reply failed = new Reply();
        dartChannel.invokeMethod("fail", null, failed);
        assertEquals("code", failed.errorCode);
        assertEquals("message", failed.errorMessage);
        assertEquals(Arrays.asList("details"), failed.errorDetails);

        Reply thrown = new Reply();
        dartChannel.invokeMethod("throw", null, thrown);
        assertEquals("broken", thrown.errorMessage);

        Reply unknown = new Reply();
        dartChannel.invokeMethod("other", null, unknown);
        assertTrue(unknown.notImplemented);

        // With the handler removed, every method is answered as not implemented.
        platformChannel.setListener(null);
        Reply removed = new Reply();
        dartChannel.invokeMethod("fail", null, removed);
        assertTrue(removed.notImplemented);
    }

    @Test
    public void optionsReachTheMessengerWithTheHandler() {
        RequestOptions options = new RequestOptions();
        new ReadingReminderPlugin(platform, "test/options", DefaultValues.methodCodec, options)
                .setListener((call, result) -> result.success(null));
        // When the handler is set, the messenger records this same options object under the
        // channel name.
        assertSame(options, platform.options.get("test/options"));
    }

    @Test
    public void invokeMethodDeliversCallsWithOrWithoutCallback() {
        List<Object> delivered = new ArrayList<>();
        dartChannel.setListener((call, result) -> {
            delivered.add(call.arguments);
            result.success("done");
        });
        Reply reply = new Reply();
        platformChannel.invokeMethod("event", 1, reply);
        // A call with no reply object is still delivered, and its answer is dropped.
        platformChannel.invokeMethod("event", 2, null);
        assertEquals(Arrays.asList(1, 2), delivered);
        assertEquals("done", reply.value);
    }

    @Test
    public void codecRejectsCorruptMessagesAndUnsupportedValues() {
        MessageCodec codec = DefaultValues.methodCodec;
        ByteBuffer call = codec.encodeMethodCall(new EventHolder(21, "m", 1));
        // Drops the last byte of a valid encoded call.
        ByteBuffer truncated = ByteBuffer.wrap(Arrays.copyOf(call.array(), call.limit() - 1));
        assertThrows(RuntimeException.class, () -> codec.decodeMethodCall(truncated));
        // A plain Object has no encoding, so building the envelope throws.
        assertThrows(IllegalArgumentException.class, () -> codec.encodeSuccessEnvelope(new Object()));
        assertThrows(IllegalArgumentException.class, () -> codec.decodeEnvelope(ByteBuffer.wrap(new byte[]{5, 0}), new Reply()));
        Reply nullValue = new Reply();
        // A null success value survives encoding and counts as one answer.
        codec.decodeEnvelope(codec.encodeSuccessEnvelope(null), nullValue);
        assertNull(nullValue.value);
        assertEquals(1, nullValue.answers);
    }
}
