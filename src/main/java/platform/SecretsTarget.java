/*
 * Binds MethodCall's read and write to a private preferences file. Its arguments are null, so
 * argument returns null for every key.
 */
package platform;

import android.content.Context;

import flutter.platform.MethodCall;

/**
 * The secrets store: key-value pairs in the app's private preferences file.
 */
public final class SecretsTarget extends MethodCall {
    public SecretsTarget(Context context) {
        super(context.getSharedPreferences("autoscout_lab_secrets", Context.MODE_PRIVATE), null);
    }
}
