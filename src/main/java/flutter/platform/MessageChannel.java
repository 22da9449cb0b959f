/*
 * Sends JSON-coded messages on one named channel through a MessageSender and hands the decoded
 * replies to a ReplyListener.
 */
package flutter.platform;

import messaging.JsonCodec;
import messaging.MessageSender;
import messaging.ReplyListener;

/**
 * JSON messages on one named channel. The fourth argument, a task queue, is always null here.
 */
public final class MessageChannel {
    public final MessageSender messenger;
    public final String name;
    public final JsonCodec codec;

    public MessageChannel(MessageSender messenger, String name, JsonCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * The decoded reply goes to reply.onHandledReply.
     */
    public void send(Object message, ReplyListener reply) {
        // A null listener sends a null sink. A null message encodes to a null buffer, which is
        // passed on as it is.
        messenger.send(name, codec.encodeMessage(message), reply == null ? null : bytes -> reply.onHandledReply(codec.decodeMessage(bytes)));
    }
}
