/*
 * Foreground service that creates the notification channels, goes foreground with the status
 * notification, and serves method calls on the "autoscout_lab/service" channel through the shared
 * engine's messenger. The static running flag is true only between onCreate and onDestroy. The
 * channel handler is registered in onCreate and removed in onDestroy.
 */
package com.autoscout.lab;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.support.AppHelpers;

import channel.MethodChannel;

import engine.FlutterEngine;

import flutter.platform.PlatformCallHandler;

import messaging.DefaultCodec;

/**
 * The foreground service: it posts the status notification and answers "autoscout_lab/service".
 */
public final class GlucoseService extends Service {
    public static boolean running;
    private MethodChannel channel;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // NotificationChannel exists only from API 26; older versions post notifications without
        // channels.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("status", getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("alerts", getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("urgent", getString(R.string.channel_urgent), NotificationManager.IMPORTANCE_HIGH));
        }
        // Must run soon after MainActivity's startForegroundService, as Android requires of a
        // service started that way.
        startForeground(1405, AppHelpers.createStatusNotification(this, getString(R.string.app_name), getString(R.string.status_starting)));
        channel = new MethodChannel(FlutterEngine.getInstance().messenger, "autoscout_lab/service", DefaultCodec.INSTANCE);
        channel.setHandler(new PlatformCallHandler(1, this));
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so calls that arrive later are answered null instead of reaching a
        // destroyed service.
        channel.setHandler(null);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
