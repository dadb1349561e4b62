/*
 * Serialises values recursively: writeValue emits a tag byte, then a big-endian body through
 * DataOutputStream. readValue reads them back from a ByteBuffer, whose default order is also
 * big-endian. A call is the method name followed by the arguments; a reply is a bare flag byte
 * followed by tagged values. Both decoders reject trailing bytes, and a buffer that ends early
 * throws BufferUnderflowException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes method calls and their replies as typed binary values: a tag byte, then the value.
 * null, Boolean, Integer, Long, Double, String, byte[], List and Map keep their types.
 */
public class MessageCodec {
    /**
     * These tag values are the wire format; changing one breaks decoding of anything written with
     * the old value.
     */
    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 5;
    private static final byte STRING = 6;
    private static final byte BYTES = 7;
    private static final byte LIST = 8;
    private static final byte MAP = 9;

    // A reply starts with 0 for success (the value follows) or 1 for an error (code, message,
    // details follow).
    private static final byte SUCCESS = 0;
    private static final byte ERROR = 1;

    public ByteBuffer encodeMethodCall(EventHolder call) {
        return encode(call.method, call.arguments);
    }

    public EventHolder decodeMethodCall(ByteBuffer message) {
        // Reads two tagged values; a method name that is not a String, or leftover bytes, means
        // the message was not exactly one call.
        Object method = readValue(message);
        Object arguments = readValue(message);
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        // The decoded call is built with kind 21, the method-call form of EventHolder.
        return new EventHolder(21, (String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        // SUCCESS is boxed to a Byte, which encode writes raw, so the flag byte carries no tag.
        return encode(SUCCESS, result);
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(ERROR, errorCode, errorMessage, errorDetails);
    }

    // Hands a reply to the result as the success or error it encodes.
    public void decodeEnvelope(ByteBuffer envelope, MethodResult result) {
        // Any flag other than 0 or 1 falls through to the corrupted-envelope error.
        byte flag = envelope.get();
        if (flag == SUCCESS) {
            Object value = readValue(envelope);
            if (!envelope.hasRemaining()) {
                result.success(value);
                return;
            }
        } else if (flag == ERROR) {
            Object code = readValue(envelope);
            Object message = readValue(envelope);
            Object details = readValue(envelope);
            // An error needs a String code, a String or null message and nothing after the
            // details; anything else counts as corrupted.
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                result.error((String) code, (String) message, details);
                return;
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    private ByteBuffer encode(Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Object value : values) {
                // Every Byte argument, not just the flags, is written as one bare byte.
                if (value instanceof Byte) {
                    out.writeByte((Byte) value);
                } else {
                    writeValue(out, value);
                }
            }
        } catch (IOException e) {
            // Writing into a ByteArrayOutputStream does not raise IOException, so this is only
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // The buffer starts at position 0 and holds exactly the written bytes.
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    private void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            // Integer 5 becomes 03 00 00 00 05; a Long, however small, always takes the 9-byte
            // LONG form.
            out.writeByte(INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            // The length prefix counts UTF-8 bytes, not characters: é is one char but two bytes.
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(STRING);
            out.writeInt(utf8.length);
            out.write(utf8);
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof List) {
            out.writeByte(LIST);
            out.writeInt(((List) value).size());
            // List items and map entries are written recursively, so nested lists and maps keep
            // their shape.
            for (Object item : (List) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.writeByte(MAP);
            out.writeInt(((Map) value).size());
            // Entries go out in the map's iteration order.
            for (Object entry : ((Map) value).entrySet()) {
                writeValue(out, ((Map.Entry) entry).getKey());
                writeValue(out, ((Map.Entry) entry).getValue());
            }
        } else {
            // Other types, such as Float or Short, are refused rather than converted.
            throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
        }
    }

    private Object readValue(ByteBuffer in) {
        byte tag = in.get();
        switch (tag) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                return in.getDouble();
            case STRING: {
                byte[] utf8 = new byte[in.getInt()];
                in.get(utf8);
                return new String(utf8, StandardCharsets.UTF_8);
            }
            case BYTES: {
                byte[] data = new byte[in.getInt()];
                in.get(data);
                return data;
            }
            case LIST: {
                int size = in.getInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = in.getInt();
                // A LinkedHashMap keeps the wire order; if a key repeats, the later value wins.
                Map<Object, Object> map = new LinkedHashMap<>(CollectionUtils.mapCapacity(size));
                for (int i = 0; i < size; i++) {
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default:
                // An unknown tag throws, and the message shows it as a signed byte.
                throw new IllegalArgumentException("Message corrupted: tag " + tag);
        }
    }
}
