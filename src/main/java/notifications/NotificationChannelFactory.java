package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Calls that exist only from newer Android levels (channels and foreground starts from O,
 * receiver export flags from 33); callers check the API level first. The services' foreground
 * notifications share one channel.
 */
public final class NotificationChannelFactory {

    public static final String CHANNEL_ID = "parsvpn_service_channel";
    public static final String CHANNEL_NAME = "ParsVPN Service";

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    // The broadcasts are sent by the app itself, so the receiver is not exported.
    public static Intent registerCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
