/*
 * Builds two channels: a MethodChannel created without arguments and given a fresh concurrent
 * queue, and a JSON message channel on "flutter/settings" over the given messenger.
 */
package flutter.platform;

import channel.MethodChannel;

import engine.EngineMessenger;

import java.util.concurrent.ConcurrentLinkedQueue;

import messaging.JsonCodec;

public final class SettingsChannel {
    public final MethodChannel channel;
    public final MessageChannel platformChannel;

    public SettingsChannel(EngineMessenger binaryMessenger) {
        this.channel = new MethodChannel();
        this.channel.queue = new ConcurrentLinkedQueue<>();
        this.platformChannel = new MessageChannel(binaryMessenger, "flutter/settings", JsonCodec.INSTANCE, null);
    }
}
