/*
 * Routes channel method calls and key-event replies by a numeric kind fixed at construction,
 * casting the shared target to the type that kind expects. Kind 1 posts a GlucoseService's
 * notifications and refreshes its home-screen widgets, and kind 13 serves restoration bytes for
 * RestorationState. Other kinds read, write and delete string entries in a store whose data is
 * SharedPreferences. Calls are answered through their ReplyHandler with success, an error or
 * not-implemented, except a restoration "get", which may park its handler until the engine's data
 * arrives. onHandledReply unwraps two levels of target to pass a key event's handled flag on.
 */
package flutter.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.support.AppHelpers;

import com.autoscout.lab.GlucoseService;
import com.autoscout.lab.GlucoseWidget;
import com.autoscout.lab.MainActivity;
import com.autoscout.lab.R;

import compat.NotificationBuilders;

import input.HandledCallback;

import messaging.CallHandler;
import messaging.ReplyListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With kind 1, target is a GlucoseService answering "stop", "alert" and "status". With kind 13,
 * target is a RestorationState answering "put" and "get". With any other kind, target is a
 * key-value store and calls run against it.
 */
public final class PlatformCallHandler implements CallHandler, ReplyListener {
    /**
     * Selects the branch taken in handleMethodCall and must agree with the runtime type of target,
     * or the casts there throw ClassCastException.
     */
    public final int kind;
    public final Object target;

    public PlatformCallHandler(int kind, Object targetObject) {
        this.kind = kind;
        this.target = targetObject;
    }

    @Override
    public final void handleMethodCall(MethodCall call, ReplyHandler reply) {
        // Key used by store calls when the "key" argument is absent.
        String id = "";
        switch (this.kind) {
            case 1:
                GlucoseService service = (GlucoseService) this.target;
                String method = (String) call.data;
                // The switch on hashCode only narrows the choice; equals then confirms it, so
                // another string that shares one of these hashes still gets not-implemented.
                switch (method.hashCode()) {
                    case 3540994:
                        if (method.equals("stop")) {
                            reply.replySuccess(null);
                            service.stopSelf();
                            break;
                        } else {
                            reply.replyNotImplemented();
                            break;
                        }
                    case 92899676:
                        if (method.equals("alert")) {
                            Integer idNumber = (Integer) call.argument("id");
                            // A missing id counts as 0, which posts the alert as notification
                            // 2000.
                            int alertId = idNumber == null ? 0 : idNumber;
                            String title = (String) call.argument("title");
                            if (title == null) {
                                title = "";
                            }
                            String textArg = (String) call.argument("text");
                            String body = textArg != null ? textArg : "";
                            Boolean urgentArg = (Boolean) call.argument("urgent");
                            boolean urgent = urgentArg != null ? urgentArg.booleanValue() : false;
                            // On API 26 and later the builder is bound to the "urgent" or "alerts"
                            // channel id, since notification channels exist only from that level;
                            // earlier versions use the plain builder.
                            Notification.Builder builder = (Build.VERSION.SDK_INT >= 26 ? NotificationBuilders.forChannel(service, urgent ? "urgent" : "alerts") : new Notification.Builder(service)).setSmallIcon(R.drawable.ic_stat_glucose).setContentTitle(title).setContentText(body).setAutoCancel(true);
                            builder.setCategory(Notification.CATEGORY_ALARM);
                            // Tapping the alert brings MainActivity forward without stacking a
                            // second copy, and FLAG_UPDATE_CURRENT refreshes any existing pending
                            // intent with the same request code 0.
                            PendingIntent activity = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            Notification notification = builder.setContentIntent(activity).build();
                            // Offsetting by 2000 gives each alert id its own slot apart from the
                            // status notification's fixed 1405; for example, id 5 posts as 2005,
                            // and a repeated id replaces the earlier alert.
                            service.getSystemService(NotificationManager.class).notify(2000 + alertId, notification);
                            reply.replySuccess(null);
                            break;
                        } else {
                            reply.replyNotImplemented();
                            break;
                        }
                    case -892481550:
                        if (method.equals("status")) {
                            String statusTitle = (String) call.argument("title");
                            if (statusTitle == null) {
                                statusTitle = "";
                            }
                            String statusTextArg = (String) call.argument("text");
                            String text = statusTextArg == null ? "" : statusTextArg;
                            // The status notification is posted under the fixed id 1405, so each
                            // status call replaces the previous entry.
                            service.getSystemService(NotificationManager.class).notify(1405, AppHelpers.createStatusNotification(service, statusTitle, text));
                            String valueArg = (String) call.argument("value");
                            // Missing widget fields fall back to defaults before they are stored,
                            // so every status call writes all five keys.
                            if (valueArg == null) {
                                valueArg = "—";
                            }
                            String arrowArg = (String) call.argument("arrow");
                            if (arrowArg == null) {
                                arrowArg = "";
                            }
                            Number number = (Number) call.argument("color");
                            if (number == null) {
                                number = 4288324786L;
                            }
                            long colorArgb = number.longValue();
                            Number number2 = (Number) call.argument("time");
                            if (number2 == null) {
                                number2 = 0;
                            }
                            long timeMillis = number2.longValue();
                            String labelArg = (String) call.argument("label");
                            String label = labelArg == null ? "" : labelArg;
                            // The values are saved to the widget preferences first, and then each
                            // placed GlucoseWidget gets views from AppHelpers.buildWidgetViews;
                            // with no widgets placed the loop does nothing and the call still
                            // succeeds.
                            service.getSharedPreferences("autoscout_lab_widget", Context.MODE_PRIVATE).edit().putString("value", valueArg).putString("arrow", arrowArg).putLong("color", colorArgb).putLong("time", timeMillis).putString("label", label).apply();
                            AppWidgetManager manager = AppWidgetManager.getInstance(service);
                            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(service, GlucoseWidget.class));
                            for (int widgetId : appWidgetIds) {
                                manager.updateAppWidget(widgetId, AppHelpers.buildWidgetViews(service));
                            }
                            reply.replySuccess(null);
                            break;
                        } else {
                            reply.replyNotImplemented();
                            break;
                        }
                    default:
                        reply.replyNotImplemented();
                        break;
                }
                return;
            case 13:
                RestorationState restoration = (RestorationState) this.target;
                // put replaces the held bytes with the call's raw arguments, which may be null.
                if ("put".equals(call.data)) {
                    restoration.data = (byte[]) call.arguments;
                    reply.replySuccess(null);
                } else if ("get".equals(call.data)) {
                    // Once registered is set, later engine data is pushed to the framework instead
                    // of only being stored.
                    restoration.registered = true;
                    // The framework's request is answered once the engine has handed its data in.
                    if (restoration.pending || !restoration.enabled) {
                        reply.replySuccess(RestorationState.toMessageMap(restoration.data));
                    } else {
                        // The parked handler is answered and then cleared by setRestorationData.
                        restoration.callback = reply;
                    }
                } else {
                    reply.replyNotImplemented();
                }
                return;
            default:
                // Key-value store calls: read, write and delete by "key"
                MethodCall store = (MethodCall) this.target;
                try {
                    // A missing key leaves id at its initial value.
                    String key = (String) call.argument("key");
                    if (key != null) {
                        id = key;
                    }
                    String action = (String) call.data;
                    switch (action.hashCode()) {
                        case 3496342:
                            if (action.equals("read")) {
                                reply.replySuccess(store.read(id));
                                break;
                            } else {
                                reply.replyNotImplemented();
                                break;
                            }
                        case 113399775:
                            if (action.equals("write")) {
                                String storedValue = (String) call.argument("value");
                                // A missing value is written as an empty string rather than null.
                                store.write(id, storedValue != null ? storedValue : "");
                                reply.replySuccess(null);
                                break;
                            } else {
                                reply.replyNotImplemented();
                                break;
                            }
                        case -1335458389:
                            if (action.equals("delete")) {
                                ((SharedPreferences) store.data).edit().remove(id).apply();
                                reply.replySuccess(null);
                                break;
                            } else {
                                reply.replyNotImplemented();
                                break;
                            }
                        default:
                            reply.replyNotImplemented();
                            break;
                    }
                } catch (Exception error) {
                    // Any failure, including a ClassCastException from an argument of the wrong
                    // type, becomes an error reply with code "secret_store", the exception's
                    // simple class name as the message, and no details.
                    reply.replyError("secret_store", error.getClass().getSimpleName(), null);
                }
                return;
        }
    }

    @Override
    public final void onHandledReply(Object reply) {
        // Here target is another PlatformCallHandler whose own target is the HandledCallback to
        // notify.
        PlatformCallHandler handler = (PlatformCallHandler) this.target;
        boolean handled = false;
        // A null reply, or a JSON object without a boolean "handled", reports the event as not
        // handled.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException ex) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + ex);
            }
        }
        ((HandledCallback) handler.target).onHandled(handled);
    }
}
