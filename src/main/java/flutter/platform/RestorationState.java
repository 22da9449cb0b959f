/*
 * Holds the restoration bytes passed between the engine and the framework over
 * "flutter/restoration", pairing setRestorationData from the engine with the framework's put and
 * get calls, which PlatformCallHandler kind 13 handles. Whichever side arrives second completes
 * the exchange. A waiting get is answered when the data arrives, and data that arrives first is
 * returned at once on the next get.
 */
package flutter.platform;

import channel.MethodChannel;

import engine.EngineMessenger;

import java.util.HashMap;

import messaging.DefaultCodec;

public final class RestorationState {
    public byte[] data;
    public ReplyHandler callback;
    public boolean registered;
    public boolean pending;
    public final MethodChannel channel;
    public final boolean enabled;

    public RestorationState(EngineMessenger messenger, boolean isEnabled) {
        this.channel = new MethodChannel(messenger, "flutter/restoration", DefaultCodec.INSTANCE);
        this.registered = false;
        this.pending = false;
        this.enabled = isEnabled;
        this.channel.setHandler(new PlatformCallHandler(13, this));
    }

    /**
     * The engine's data: it answers a framework request that waits for it, else goes to a
     * registered framework as "push", whose success makes it current.
     */
    public void setRestorationData(byte[] bytes) {
        // Set before branching so that any later get replies immediately instead of parking.
        this.pending = true;
        if (this.callback != null) {
            this.callback.replySuccess(toMessageMap(bytes));
            this.callback = null;
            this.data = bytes;
        } else if (this.registered) {
            this.channel.invokeMethod("push", toMessageMap(bytes), new ReplyHandler(0, this, bytes));
        } else {
            this.data = bytes;
        }
    }

    public static HashMap toMessageMap(byte[] restorationData) {
        HashMap<String, Object> messageMap = new HashMap<>();
        // enabled is always sent as true, even when the data is null.
        messageMap.put("enabled", Boolean.TRUE);
        messageMap.put("data", restorationData);
        return messageMap;
    }
}
