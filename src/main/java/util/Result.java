/*
 * Logs at error level under tag "Result", with the message followed directly by the value.
 */
package util;

import android.util.Log;

/**
 * The outcome of a request; fail logs what could not be handled.
 */
public interface Result {
    static void fail(Object value, String message) {
        Log.e("Result", message + value);
    }
}
