/*
 * Encodes and decodes method calls, result envelopes and single values in the binary layout
 * described below. Encoding writes into a ByteArrayOutputStream through writeValue, which recurses
 * into lists and maps and uses writeSize and writeLittleEndian. Decoding reads the same layout
 * from a ByteBuffer through decodeMessage and readSize. A call is the method value followed by the
 * arguments value. An envelope is a 0 byte and a result, or a 1 byte followed by a code, a message
 * and details.
 */
package messaging;

import flutter.platform.MethodCall;
import flutter.platform.ReplyHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard binary format, little-endian. A value is a type byte and its payload: 0 null,
 * 1 true, 2 false, 3 int32, 4 int64, 6 double (aligned to 8 bytes from the message start),
 * 7 String, 8 byte[], 12 List, 13 Map. Sizes below 254 take one byte, up to 0xFFFF 254 and two
 * bytes, above that 255 and four bytes.
 */
public final class DefaultCodec implements MethodCodec {
    public static final DefaultCodec INSTANCE = new DefaultCodec();

    @Override
    public ByteBuffer encodeMethodCall(String method, Object arguments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, method);
        writeValue(out, arguments);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        // The method value comes first in the buffer and the arguments value second, matching
        // encodeMethodCall.
        Object method = decodeMessage(message);
        return new MethodCall(method, decodeMessage(message));
    }

    @Override
    public ByteBuffer encodeSuccess(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Envelope tag 0 marks success; decodeEnvelope reads this byte back to choose
        // replySuccess.
        out.write(0);
        writeValue(out, result);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public ByteBuffer encodeError(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        writeValue(out, errorCode);
        writeValue(out, errorMessage);
        writeValue(out, errorDetails);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public void decodeEnvelope(ByteBuffer envelope, ReplyHandler result) {
        // Any tag other than 0 is taken as an error envelope. Its three values are read in the
        // order code, message, details, because Java evaluates arguments left to right.
        if (envelope.get() == 0) {
            result.replySuccess(decodeMessage(envelope));
        } else {
            result.replyError((String) decodeMessage(envelope), (String) decodeMessage(envelope), decodeMessage(envelope));
        }
    }

    /**
     * Reads the value at the buffer's position.
     */
    public Object decodeMessage(ByteBuffer buffer) {
        // The order is set on every call, and readSize and the number reads rely on it; this
        // changes the caller's buffer.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte type = buffer.get();
        switch (type) {
            case 0:
                return null;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Boolean.FALSE;
            case 3:
                return buffer.getInt();
            case 4:
                return buffer.getLong();
            case 6:
                // Rounds the position up to a multiple of 8, mirroring the padding in writeValue.
                // If type byte 6 sits at position 3, position 4 becomes (4 + 7) & ~7 = 8.
                buffer.position((buffer.position() + 7) & ~7);
                return buffer.getDouble();
            case 7:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case 8:
                return readBytes(buffer);
            case 12: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(decodeMessage(buffer));
                }
                return list;
            }
            case 13: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    // The key is decoded before the value because arguments evaluate left to
                    // right. A repeated key keeps its last value.
                    map.put(decodeMessage(buffer), decodeMessage(buffer));
                }
                return map;
            }
            default:
                // Any tag not handled above, including 5 and 9 to 11, ends decoding with an
                // exception.
                throw new IllegalArgumentException("Message corrupted: type " + type);
        }
    }

    private static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(0);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer) {
            out.write(3);
            writeLittleEndian(out, (Integer) value, 4);
        } else if (value instanceof Long) {
            out.write(4);
            writeLittleEndian(out, (Long) value, 8);
        } else if (value instanceof Double) {
            out.write(6);
            // Pads with zeros until the stream length is a multiple of 8. For
            // encodeMethodCall("x", 1.5) the stream holds 4 bytes after the tag, so it gets 4
            // zeros and the double starts at offset 8.
            while (out.size() % 8 != 0) {
                out.write(0);
            }
            writeLittleEndian(out, Double.doubleToLongBits((Double) value), 8);
        } else if (value instanceof String) {
            out.write(7);
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(8);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            out.write(12);
            writeSize(out, ((List<?>) value).size());
            for (Object item : (List<?>) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.write(13);
            writeSize(out, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
        }
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            // Writes the lowest byte first; ByteArrayOutputStream.write keeps only the low 8 bits
            // of each shifted value.
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        // For 300 the size is not below 254 and is at most 0xFFFF, so it writes 254 and then 0x2C,
        // 0x01.
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xFFFF) {
            out.write(254);
            writeLittleEndian(out, size, 2);
        } else {
            out.write(255);
            writeLittleEndian(out, size, 4);
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeSize(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static int readSize(ByteBuffer buffer) {
        // Masked to 0..255 so that bytes 254 and 255 are not read as negative.
        int size = buffer.get() & 0xFF;
        if (size < 254) {
            return size;
        }
        // 254 means a two-byte unsigned length follows and 255 a four-byte length, matching
        // writeSize.
        return size == 254 ? buffer.getShort() & 0xFFFF : buffer.getInt();
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        // The length prefix is read first; buffer.get then copies exactly that many bytes, or
        // throws if fewer remain.
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return bytes;
    }
}
