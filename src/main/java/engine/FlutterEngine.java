/*
 * Process-wide engine, created lazily on first use, that holds the messenger and the system
 * channels built on it.
 */
package engine;

import flutter.platform.ChannelHolder;
import flutter.platform.RestorationState;
import flutter.platform.SettingsChannel;

import messaging.MessageSender;

/**
 * One engine per process, shared by MainActivity and GlucoseService. It opens the system channels
 * on its messenger.
 */
public final class FlutterEngine {
    public static volatile FlutterEngine instance;
    /**
     * Field initialisers run in textual order, so the messenger must stay above the channels that
     * take it.
     */
    public final EngineMessenger messenger = new EngineMessenger();
    public final RestorationState restoration = new RestorationState(messenger, true);
    public final SettingsChannel settings = new SettingsChannel(messenger);
    public final ChannelHolder system = new ChannelHolder(messenger);
    /**
     * The cast makes overload resolution see a MessageSender rather than an EngineMessenger.
     */
    public final ChannelHolder keyEvent = new ChannelHolder((MessageSender) messenger);

    /**
     * Synchronized so that two first callers cannot create two engines.
     */
    public static synchronized FlutterEngine getInstance() {
        if (instance == null) {
            instance = new FlutterEngine();
        }
        return instance;
    }
}
