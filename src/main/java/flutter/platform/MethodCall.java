/*
 * Holder used in two ways: as a decoded method call, read through argument, or as a preference
 * store, used through read and write.
 */
package flutter.platform;

import android.content.SharedPreferences;

import channel.MethodChannel;

import java.util.Map;

/**
 * A method call (data is the method name, arguments its arguments) and the channel it came on; or
 * a key-value store, where data is the SharedPreferences that hold the values.
 */
public class MethodCall {
    public final Object data;
    public final Object arguments;
    public MethodChannel channel;

    public MethodCall(Object data, Object arguments) {
        this.data = data;
        this.arguments = arguments;
    }

    public final Object argument(String key) {
        // When arguments is not null it must be a Map, or the cast throws. Null arguments give
        // null for every key.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }

    public final String read(String key) {
        return ((SharedPreferences) data).getString(key, null);
    }

    public final void write(String key, String value) {
        ((SharedPreferences) data).edit().putString(key, value).apply();
    }
}
