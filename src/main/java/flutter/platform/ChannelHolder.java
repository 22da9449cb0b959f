/*
 * Each constructor overload picks its channel name by messenger type: an EngineMessenger gets
 * "flutter/system", a MessageSender gets "flutter/keyevent", both using the JSON codec.
 */
package flutter.platform;

import engine.EngineMessenger;

import messaging.JsonCodec;
import messaging.MessageSender;

public final class ChannelHolder {
    public final MessageChannel channel;

    public ChannelHolder(EngineMessenger binaryMessenger) {
        this.channel = new MessageChannel(binaryMessenger, "flutter/system", JsonCodec.INSTANCE, null);
    }

    public ChannelHolder(MessageSender binaryMessenger) {
        this.channel = new MessageChannel(binaryMessenger, "flutter/keyevent", JsonCodec.INSTANCE, null);
    }
}
