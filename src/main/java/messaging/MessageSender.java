/*
 * Implemented by EngineMessenger. MethodChannel and MessageChannel use it to carry their coded
 * bytes and to register handlers.
 */
package messaging;

import engine.ReplySink;

import java.nio.ByteBuffer;

/**
 * Carries binary messages on named channels: send passes one on, setMessageHandler sets the one
 * handler that answers a channel's messages (null removes it).
 */
public interface MessageSender {
    void send(String channel, ByteBuffer message, ReplySink reply);

    void setMessageHandler(String channel, MessageHandler handler);

    interface MessageHandler {
        void onMessage(ByteBuffer message, ReplySink reply);
    }
}
