/*
 * Routes binary messages between the app and the Dart side. Handlers live in a concurrent map
 * keyed by channel name, and each incoming message looks up its channel's handler. Outgoing sends
 * go straight to dartSide. Setting a handler on a channel replaces any earlier one.
 */
package engine;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messaging.MessageSender;

/**
 * The engine's messenger: the app's channels set one handler each, messages from the Dart side go
 * to the handler of their channel, and send passes the app's messages to the Dart side.
 */
public final class EngineMessenger implements MessageSender {
    /**
     * ConcurrentHashMap rejects null keys, so every channel needs a non-null name.
     */
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    // The Dart side, attached by the host that runs it
    public MessageSender dartSide;

    @Override
    public void send(String channel, ByteBuffer message, ReplySink reply) {
        // dartSide must be attached before the first send.
        dartSide.send(channel, message, reply);
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * A message on a channel without a handler is answered null.
     */
    public void handleMessageFromDart(String channel, ByteBuffer message, ReplySink reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.send(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
