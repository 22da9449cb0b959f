/*
 * Robolectric tests of the app's Android side as Dart reaches it. Before each test, a fresh engine
 * singleton gets a DartSide attached, MainActivity is set up, and the service the activity asked
 * for is created and started. Tests then send method calls on the autoscout_lab/service and
 * autoscout_lab/secrets channels. They check the effects in notifications, notification channels,
 * shared preferences, home-screen widgets and the activities that get started.
 */
package com.autoscout.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import dart.DartSide;

import engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    private DartSide dart;
    private NotificationManager notifications;
    /**
     * Kept so tests can inspect the started service through its shadow and destroy it to end its
     * lifecycle.
     */
    private ServiceController<GlucoseService> service;

    @Before
    public void start() {
        // Clearing the static instance makes getInstance build a new engine, so handlers and state
        // registered in one test can't answer in the next.
        FlutterEngine.instance = null;
        dart = new DartSide(FlutterEngine.getInstance().messenger);
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(GlucoseService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Builds a map from alternating key and value arguments: args("key", "k") gives {key=k} and
     * args() an empty map. An odd count throws ArrayIndexOutOfBoundsException and a non-String key
     * throws ClassCastException.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * findViewById gives null for an id missing from the view, and getText then throws.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void assertOpensMainActivity(Notification notification) throws Exception {
        // Fires the notification's PendingIntent, which Robolectric records as a started activity
        // instead of launching it.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startRunsServiceInForegroundWithChannels() throws Exception {
        assertTrue(GlucoseService.running);
        assertEquals(1405, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("status").getImportance());
        assertNotNull(notifications.getNotificationChannel("alerts"));
        assertNotNull(notifications.getNotificationChannel("urgent"));
        // received is set for every reply, not-implemented included, so these two lines only show
        // that both channels answered.
        assertTrue(dart.invokeMethod("autoscout_lab/service", "stop", null).received);
        assertTrue(dart.invokeMethod("autoscout_lab/secrets", "read", args("key", "k")).received);
        assertOpensMainActivity(shadowOf(notifications).getNotification(1405));
    }

    @Test
    public void secretsWriteReadDelete() {
        dart.invokeMethod("autoscout_lab/secrets", "write", args("key", "token", "value", "abc"));
        // A value written under a key is read back until that key is deleted, after which read
        // answers null.
        assertEquals("abc", dart.invokeMethod("autoscout_lab/secrets", "read", args("key", "token")).value);
        dart.invokeMethod("autoscout_lab/secrets", "delete", args("key", "token"));
        assertNull(dart.invokeMethod("autoscout_lab/secrets", "read", args("key", "token")).value);
    }

    @Test
    public void secretsFallbacksAndErrors() {
        assertNull(dart.invokeMethod("autoscout_lab/secrets", "read", args("key", "never")).value);
        // A write without key or value is still accepted; the next line checks what it left in the
        // preferences file.
        dart.invokeMethod("autoscout_lab/secrets", "write", args());
        assertEquals("", app.getSharedPreferences("autoscout_lab_secrets", 0).getString("", null));
        assertTrue(dart.invokeMethod("autoscout_lab/secrets", "list", args()).notImplemented);
        // An Integer value for "value" makes the handler fail with a ClassCastException. It
        // answers with error code secret_store and the exception's simple class name as the
        // message.
        DartSide.Reply failed = dart.invokeMethod("autoscout_lab/secrets", "write", args("key", "k", "value", 5));
        assertEquals("secret_store", failed.errorCode);
        assertEquals("ClassCastException", failed.errorMessage);
    }

    @Test
    public void statusUpdatesNotificationAndWidgets() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(GlucoseWidget.class, R.layout.glucose_widget);
        // A status time five minutes before now makes the widget's age read "5 minutes ago" after
        // the label and a middle dot.
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60000L;
        dart.invokeMethod("autoscout_lab/service", "status", args("title", "123 mg/dL", "text", "Steady",
                "value", "123", "arrow", "\u2192", "color", 0xFF00C853L, "time", fiveMinutesAgo, "label", "Sensor"));
        Notification status = shadowOf(notifications).getNotification(1405);
        assertEquals("123 mg/dL", status.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Steady", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("123", text(view, R.id.widget_value));
        assertEquals("\u2192", text(view, R.id.widget_arrow));
        assertEquals(0xFF00C853, ((TextView) view.findViewById(R.id.widget_arrow)).getCurrentTextColor());
        assertEquals("Sensor \u00b7 5 minutes ago", text(view, R.id.widget_age));

        // A status carrying only a title resets the widget: the value shows the dash placeholder
        // and the age line is emptied.
        dart.invokeMethod("autoscout_lab/service", "status", args("title", "No data"));
        view = shadowOf(widgets).getViewFor(widget);
        assertEquals("\u2014", text(view, R.id.widget_value));
        assertEquals("", text(view, R.id.widget_age));
    }

    @Test
    public void alertPostsOnChannelAndReplacesSameId() throws Exception {
        // Alert id 3 is posted as notification 2003. Because urgent is true, it goes on the urgent
        // channel with the alarm category and the auto-cancel flag.
        dart.invokeMethod("autoscout_lab/service", "alert", args("id", 3, "title", "Low", "text", "54 mg/dL", "urgent", true));
        Notification alert = shadowOf(notifications).getNotification(2003);
        assertEquals("urgent", alert.getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, alert.category);
        assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertOpensMainActivity(alert);

        // The same id without urgent replaces the alert on the alerts channel. The count of 2 is
        // the status notification plus this one alert.
        dart.invokeMethod("autoscout_lab/service", "alert", args("id", 3, "title", "High"));
        assertEquals("alerts", shadowOf(notifications).getNotification(2003).getChannelId());
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void stopRepliesThenStopsService() {
        // The value starts true, so a reply that never arrives fails the assertFalse below.
        boolean[] stoppedAtReply = {true};
        // Sent through the messenger directly so that the reply callback can read the service
        // state at the moment the reply is sent. The reply comes before stopSelf.
        FlutterEngine.getInstance().messenger.handleMessageFromDart("autoscout_lab/service",
                messaging.DefaultCodec.INSTANCE.encodeMethodCall("stop", null),
                reply -> stoppedAtReply[0] = shadowOf(service.get()).isStoppedBySelf());
        assertFalse(stoppedAtReply[0]);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Once the service is destroyed, its running flag is cleared and the service channel
        // answers not-implemented.
        service.destroy();
        assertFalse(GlucoseService.running);
        assertTrue(dart.invokeMethod("autoscout_lab/service", "stop", null).notImplemented);
    }

    @Test
    public void placedWidgetShowsPlaceholderAndOpensApp() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A newly placed widget that never got a status already shows the dash placeholder, and
        // tapping its root starts MainActivity.
        View view = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(GlucoseWidget.class, R.layout.glucose_widget));
        assertEquals("\u2014", text(view, R.id.widget_value));
        view.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
