/*
 * Implemented by DefaultCodec. encodeSuccess and encodeError build the envelopes that
 * decodeEnvelope reads back. MethodChannel encodes outgoing calls and decodes incoming ones with
 * it.
 */
package messaging;

import flutter.platform.MethodCall;
import flutter.platform.ReplyHandler;

import java.nio.ByteBuffer;

/**
 * Codes method calls and their result envelopes for a MethodChannel.
 */
public interface MethodCodec {
    ByteBuffer encodeMethodCall(String method, Object arguments);

    MethodCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccess(Object result);

    ByteBuffer encodeError(String errorCode, String errorMessage, Object errorDetails);

    /**
     * A success envelope goes to result.replySuccess, an error envelope to result.replyError.
     */
    void decodeEnvelope(ByteBuffer envelope, ReplyHandler result);
}
