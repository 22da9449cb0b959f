package dart;

import engine.EngineMessenger;
import engine.ReplySink;

import java.nio.ByteBuffer;

import messaging.DefaultCodec;
import messaging.MessageSender;

/**
 * Stand-in for the app's Dart side, which runs in Flutter's engine and can't run here. It attaches
 * to an EngineMessenger, sends method calls into the app's channels and decodes the replies with
 * the project's codec, and answers the app's messages with the handlers set per channel.
 */
public final class DartSide implements MessageSender {
    // The handlers for the app's messages, one per channel, kept as the engine keeps the app's
    private final EngineMessenger handlers = new EngineMessenger();
    private final EngineMessenger messenger;

    public DartSide(EngineMessenger messenger) {
        this.messenger = messenger;
        messenger.dartSide = this;
    }

    @Override
    public void send(String channel, ByteBuffer message, ReplySink reply) {
        // A message sent without a reply sink is dropped when no handler answers it.
        handlers.handleMessageFromDart(channel, message, reply == null ? ignored -> { } : reply);
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        handlers.setMessageHandler(channel, handler);
    }

    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.handleMessageFromDart(channel, DefaultCodec.INSTANCE.encodeMethodCall(method, arguments), reply);
        return reply;
    }

    /** The reply to one call, filled when it comes. */
    public static final class Reply implements ReplySink {
        public boolean received;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void send(ByteBuffer reply) {
            received = true;
            if (reply == null) {
                notImplemented = true;
            } else if (reply.get() == 0) {
                value = DefaultCodec.INSTANCE.decodeMessage(reply);
            } else {
                errorCode = (String) DefaultCodec.INSTANCE.decodeMessage(reply);
                errorMessage = (String) DefaultCodec.INSTANCE.decodeMessage(reply);
            }
        }
    }
}
