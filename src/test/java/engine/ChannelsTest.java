/*
 * Robolectric tests of the messaging between the app and DartSide. They cover method channels,
 * restoration data and its wait for engine data, restoration across activity recreation, key-event
 * replies, the system channels the engine opens, and the binary codec's wire format. Each test
 * resets the engine singleton, so channels registered in one test don't answer in the next.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import channel.MethodChannel;

import com.autoscout.lab.MainActivity;

import dart.DartSide;

import flutter.platform.MethodCall;
import flutter.platform.PlatformCallHandler;
import flutter.platform.ReplyHandler;
import flutter.platform.RestorationState;

import input.HandledCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import messaging.DefaultCodec;
import messaging.JsonCodec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private FlutterEngine engine;
    private DartSide dart;

    @Before
    public void start() {
        FlutterEngine.instance = null;
        engine = FlutterEngine.getInstance();
        dart = new DartSide(engine.messenger);
    }

    /**
     * Copies from position to limit and moves the position to the limit. Callers that reuse the
     * buffer pass a duplicate.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void methodCallsReachHandlerAndRepliesReachDart() {
        MethodChannel channel = new MethodChannel(engine.messenger, "lab/echo", DefaultCodec.INSTANCE);
        // call.data holds the method name, as the decoded "m" in standardCodecRules shows, so the
        // handler branches on it.
        channel.setHandler((call, reply) -> {
            if ("echo".equals(call.data)) {
                reply.replySuccess(call.argument("v"));
            } else if ("fail".equals(call.data)) {
                reply.replyError("bad", "went wrong", null);
            } else {
                reply.replyNotImplemented();
            }
        });
        assertEquals(Arrays.asList(1, "x"), dart.invokeMethod("lab/echo", "echo", Map.of("v", Arrays.asList(1, "x"))).value);
        DartSide.Reply failed = dart.invokeMethod("lab/echo", "fail", null);
        assertEquals("bad", failed.errorCode);
        assertEquals("went wrong", failed.errorMessage);
        assertTrue(dart.invokeMethod("lab/echo", "other", null).notImplemented);
        // A channel with no handler, or one whose handler was set to null, answers with a null
        // reply, which Reply records as not-implemented.
        assertTrue(dart.invokeMethod("lab/none", "echo", null).notImplemented);
        channel.setHandler(null);
        assertTrue(dart.invokeMethod("lab/echo", "echo", null).notImplemented);
    }

    @Test
    public void restorationWaitsForEngineDataThenPushes() {
        RestorationState restoration = engine.restoration;
        // A get made before the engine has restoration data gets no answer. It is answered only
        // when setRestorationData runs, with a map holding data and enabled set to true.
        DartSide.Reply get = dart.invokeMethod("flutter/restoration", "get", null);
        assertFalse(get.received);
        restoration.setRestorationData(new byte[] {1});
        assertArrayEquals(new byte[] {1}, (byte[]) ((Map<?, ?>) get.value).get("data"));
        assertEquals(true, ((Map<?, ?>) get.value).get("enabled"));

        // A put stores the raw argument bytes as the current data, and a later get answers at once
        // with them.
        dart.invokeMethod("flutter/restoration", "put", new byte[] {2});
        assertArrayEquals(new byte[] {2}, restoration.data);
        assertArrayEquals(new byte[] {2}, (byte[]) ((Map<?, ?>) dart.invokeMethod("flutter/restoration", "get", null).value).get("data"));

        List<MethodCall> pushes = new ArrayList<>();
        // Once Dart has a handler, each new restoration data is pushed as a "push" call. The first
        // reply succeeds and the second is an error.
        dart.setMessageHandler("flutter/restoration", (message, reply) -> {
            pushes.add(DefaultCodec.INSTANCE.decodeMethodCall(message));
            reply.send(pushes.size() == 1 ? DefaultCodec.INSTANCE.encodeSuccess(null) : DefaultCodec.INSTANCE.encodeError("e", "refused", null));
        });
        restoration.setRestorationData(new byte[] {3});
        assertEquals("push", pushes.get(0).data);
        assertArrayEquals(new byte[] {3}, (byte[]) pushes.get(0).argument("data"));
        assertArrayEquals(new byte[] {3}, restoration.data);
        // The refused push leaves the local data at {3}, so data changes only when Dart accepts
        // the push.
        restoration.setRestorationData(new byte[] {4});
        assertArrayEquals(new byte[] {3}, restoration.data);
        assertTrue(dart.invokeMethod("flutter/restoration", "clear", null).notImplemented);

        // A second RestorationState built with false takes over the channel and answers get at
        // once, with no data.
        new RestorationState(engine.messenger, false);
        assertNull(((Map<?, ?>) dart.invokeMethod("flutter/restoration", "get", null).value).get("data"));
    }

    @Test
    public void mainActivityKeepsRestorationDataAcrossRecreation() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The data put here is saved into the Bundle and handed to a new activity on a new engine,
        // which ends up with the same bytes.
        dart.invokeMethod("flutter/restoration", "put", new byte[] {7});
        Bundle saved = new Bundle();
        activity.saveInstanceState(saved);
        FlutterEngine.instance = null;
        new DartSide(FlutterEngine.getInstance().messenger);
        Robolectric.buildActivity(MainActivity.class).setup(saved);
        assertArrayEquals(new byte[] {7}, FlutterEngine.getInstance().restoration.data);
    }

    @Test
    public void keyEventReplyReachesHandledCallback() throws Exception {
        // A Boolean array lets the lambda write the result and tells "never called" (null) apart
        // from false.
        Boolean[] handled = new Boolean[1];
        PlatformCallHandler listener = new PlatformCallHandler(0, new PlatformCallHandler(0, (HandledCallback) h -> handled[0] = h));
        // The first reply carries handled true. The second is empty JSON, which gives handled
        // false and logs "Unable to unpack JSON message" under the tag KeyEventChannel.
        List<Object> replies = new ArrayList<>(Arrays.asList(new JSONObject("{\"handled\":true}"), new JSONObject("{}")));
        dart.setMessageHandler("flutter/keyevent", (message, reply) -> reply.send(JsonCodec.INSTANCE.encodeMessage(replies.remove(0))));
        engine.keyEvent.channel.send(new JSONObject("{\"keymap\":\"android\",\"type\":\"keydown\"}"), listener);
        assertTrue(handled[0]);
        engine.keyEvent.channel.send(new JSONObject("{\"type\":\"keyup\"}"), listener);
        assertFalse(handled[0]);
        assertTrue(ShadowLog.getLogsForTag("KeyEventChannel").get(0).msg.startsWith("Unable to unpack JSON message"));
        // With no Dart handler the reply is null, and handled is reported as false.
        dart.setMessageHandler("flutter/keyevent", null);
        handled[0] = true;
        engine.keyEvent.channel.send(new JSONObject("{\"type\":\"keyup\"}"), listener);
        assertFalse(handled[0]);
    }

    @Test
    public void engineOpensSystemChannels() {
        List<String> seen = new ArrayList<>();
        for (String name : Arrays.asList("flutter/settings", "flutter/system", "flutter/keyevent")) {
            // These channels carry JSON, so the double 1.0 arrives as the JSON number 1.
            dart.setMessageHandler(name, (message, reply) -> seen.add(name + " " + JsonCodec.INSTANCE.decodeMessage(message)));
        }
        engine.settings.platformChannel.send(Collections.singletonMap("textScaleFactor", 1.0), null);
        engine.system.channel.send(Collections.singletonMap("type", "memoryPressure"), null);
        engine.keyEvent.channel.send("key", null);
        assertEquals(Arrays.asList("flutter/settings {\"textScaleFactor\":1}", "flutter/system {\"type\":\"memoryPressure\"}", "flutter/keyevent key"), seen);
        // A put with zero bytes is still answered.
        assertTrue(dart.invokeMethod("flutter/restoration", "put", new byte[0]).received);
    }

    @Test
    public void standardCodecRules() {
        DefaultCodec codec = DefaultCodec.INSTANCE;
        // In a success envelope a 0 byte comes first, then the type byte. An Integer takes type 3
        // with four little-endian bytes; a Long takes type 4 with eight.
        assertArrayEquals(new byte[] {0, 3, 5, 0, 0, 0}, bytes(codec.encodeSuccess(5)));
        assertArrayEquals(new byte[] {0, 4, 5, 0, 0, 0, 0, 0, 0, 0}, bytes(codec.encodeSuccess(5L)));
        // A double is type 6, padded so its eight bytes start at offset 8, which gives 16 bytes
        // for 1.5.
        byte[] aligned = bytes(codec.encodeSuccess(1.5));
        assertEquals(16, aligned.length);
        assertEquals(1.5, ByteBuffer.wrap(aligned, 8, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble(), 0);
        // Sizes of 254 and up use a marker byte. For 256 bytes that is 254 followed by the
        // two-byte little-endian size 0x0100. For a 70000-char string it is 255 followed by four
        // bytes 0x00011170. Size 253 still fits in one byte.
        assertArrayEquals(new byte[] {0, 8, (byte) 254, 0, 1}, Arrays.copyOf(bytes(codec.encodeSuccess(new byte[256])), 5));
        assertArrayEquals(new byte[] {0, 7, (byte) 255, 0x70, 0x11, 1, 0}, Arrays.copyOf(bytes(codec.encodeSuccess("a".repeat(70000))), 7));
        assertArrayEquals(new byte[] {0, 12, (byte) 253}, Arrays.copyOf(bytes(codec.encodeSuccess(Collections.nCopies(253, true))), 3));

        // Nulls, booleans, ints, a long beyond int range, a double, a non-ASCII string and a
        // 300-char string all survive a method-call round trip.
        Map<String, Object> map = Map.of("list", Arrays.asList(null, true, false, 7, 1L << 40, 2.5, "\u00e9", "x".repeat(300)));
        ByteBuffer call = codec.encodeMethodCall("m", map);
        MethodCall decoded = codec.decodeMethodCall(call);
        assertEquals("m", decoded.data);
        assertEquals(map, decoded.arguments);
        // Decoding a raw value with type 8 and size 2 gives the two bytes after the size.
        assertArrayEquals(new byte[] {9, 8}, (byte[]) codec.decodeMessage(ByteBuffer.wrap(new byte[] {8, 2, 9, 8})));

        ByteBuffer error = codec.encodeError("code", "message", 42);
        byte[] errorBytes = bytes(error.duplicate());
        // An error envelope starts with byte 1, then the code as a type-7 string of length 4.
        assertArrayEquals(new byte[] {1, 7, 4, 'c', 'o', 'd', 'e'}, Arrays.copyOf(errorBytes, 7));
        ByteBuffer[] again = new ByteBuffer[1];
        MethodCall owner = new MethodCall("m", null);
        owner.channel = new MethodChannel(null, "c", codec);
        // Decoding an error envelope through a ReplyHandler hands the sink the same encoded bytes
        // unchanged.
        codec.decodeEnvelope(error, new ReplyHandler(1, owner, (ReplySink) reply -> again[0] = reply));
        assertArrayEquals(errorBytes, bytes(again[0]));
    }
}
