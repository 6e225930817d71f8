package compat;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class CompatHelper {

    private CompatHelper() {
    }

    /** From API 33 a runtime receiver needs an export flag; the app's own broadcasts stay inside. */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** A notification builder on the channel NotificationChannelFactory creates (API 26+). */
    public static Notification.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, notifications.NotificationChannelFactory.CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }
}
