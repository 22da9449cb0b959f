/*
 * Wraps the Notification.Builder constructor that binds a notification to a channel id.
 */
package compat;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {
    /**
     * API 26 and above.
     */
    public static Notification.Builder forChannel(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
