/*
 * Starts MainActivity, then builds the service named by the first start request the activity made.
 * It prints the service's running flag and the title and text of the notification posted under id
 * 1405.
 */
package com.autoscout.lab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import dart.DartSide;

import engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: MainActivity, then the GlucoseService that it
 * asks Android for, with the Dart-side stand-in attached to the engine. Run with
 * mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // The DartSide constructor points the messenger's dartSide at itself, so it has to exist
        // before the activity is built if messages the app sends during startup are to reach its
        // handlers.
        new DartSide(FlutterEngine.getInstance().messenger);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity is up: " + activity.getTitle());
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the Intent passed to startService but never runs the service, so the
        // test builds, creates and starts it itself with flags 0 and start id 1.
        Robolectric.buildService(GlucoseService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("GlucoseService running: " + GlucoseService.running);
        // If nothing was posted under this id, getNotification gives null and the next line throws
        // a NullPointerException.
        Notification status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1405);
        System.out.println("Status notification: " + status.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + status.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
