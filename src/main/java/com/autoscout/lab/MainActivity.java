/*
 * Launcher activity that wires up the shared engine. onCreate loads saved restoration bytes into
 * the engine and starts GlucoseService. onSaveInstanceState writes the engine's current
 * restoration data back under the same key.
 */
package com.autoscout.lab;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.support.AppHelpers;

import engine.FlutterEngine;

/**
 * Starts the shared engine, hands it the saved restoration data, opens the secrets channel and
 * starts GlucoseService in the foreground.
 */
public final class MainActivity extends Activity {
    private static final String RESTORATION_KEY = "restoration";
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = FlutterEngine.getInstance();
        // A fresh start has no saved bundle, so the engine gets null restoration data.
        engine.restoration.setRestorationData(savedInstanceState == null ? null : savedInstanceState.getByteArray(RESTORATION_KEY));
        AppHelpers.registerSecretsChannel(this, engine);
        Intent service = new Intent(this, GlucoseService.class);
        // From API 26 the service is started this way and must then call startForeground, as
        // GlucoseService does in onCreate.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray(RESTORATION_KEY, engine.restoration.data);
    }
}
