/*
 * Sends and receives method calls on one named channel. invokeMethod encodes a call with the
 * codec, sends it through the messenger and routes the reply envelope to a ReplyHandler.
 * setHandler registers a messenger handler that decodes incoming calls and passes them on. The
 * messenger, name and codec must be set before either method runs.
 */
package channel;

import flutter.platform.MethodCall;
import flutter.platform.ReplyHandler;

import java.util.Queue;

import messaging.CallHandler;
import messaging.MessageSender;
import messaging.MethodCodec;

/**
 * Method calls on one named channel, coded by codec.
 */
public final class MethodChannel {
    public final MessageSender messenger;
    public final String name;
    public final MethodCodec codec;
    public Queue<Object> queue;

    public MethodChannel() {
        this(null, null, null);
    }

    public MethodChannel(MessageSender messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * Each incoming call reaches the handler with a ReplyHandler that answers it; null unregisters.
     */
    public void setHandler(CallHandler handler) {
        // A null handler clears the channel's messenger handler, so with EngineMessenger any later
        // call from the Dart side gets a null reply.
        messenger.setMessageHandler(name, handler == null ? null : (message, sink) -> {
            MethodCall call = codec.decodeMethodCall(message);
            call.channel = this;
            handler.handleMethodCall(call, new ReplyHandler(1, call, sink));
        });
    }

    public void invokeMethod(String method, Object arguments, ReplyHandler result) {
        messenger.send(name, codec.encodeMethodCall(method, arguments), reply -> {
            if (reply == null) {
                result.replyNotImplemented();
            } else {
                codec.decodeEnvelope(reply, result);
            }
        });
    }
}
