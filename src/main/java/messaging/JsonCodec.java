/*
 * Converts objects to UTF-8 JSON bytes with org.json, and back, for MessageChannel.
 */
package messaging;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON text in UTF-8; null stands for no message either way.
 */
public final class JsonCodec {
    public static final JsonCodec INSTANCE = new JsonCodec();

    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Object wrapped = JSONObject.wrap(message);
        // Strings are quoted so they travel as JSON string literals rather than bare text. Other
        // wrapped values print as JSON through their string form.
        String text = wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        // Reads all remaining bytes, leaving the buffer's position at its limit.
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException e) {
            // Parse failures become an IllegalArgumentException with the JSON error as its cause.
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
