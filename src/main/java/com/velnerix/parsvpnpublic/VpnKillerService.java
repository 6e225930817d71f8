package com.velnerix.parsvpnpublic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.velnerix.parsvpnpublic.mapproto.MapVpnService;

import app.openconnect.core.OpenVpnService;
import de.blinkt.openvpn.core.OpenVPNService;
import dev.dev7.lib.v2ray.services.V2rayVPNService;
import notifications.ForegroundServiceHelper;
import notifications.NotificationChannelFactory;
import org.strongswan.android.logic.CharonVpnService;

/**
 * Started by the main screen after every stop (as a foreground service from Android O). It stops
 * the VPN engine services that may still be running and then stops itself. Binding is not
 * supported.
 */
public class VpnKillerService extends Service {

    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground at once.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(NotificationChannelFactory.createChannel());
            builder = NotificationChannelFactory.createBuilder(this);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(this);
        }
        builder.setContentText(getString(R.string.btn_status_value_diss)).setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceHelper.startForegroundCompat(this, builder.build());
        } else {
            startForeground(1234, builder.build());
        }

        // While reconnecting the stop is followed by a new start, so the engines are left alone,
        // as stopVpn leaves the connection state alone then.
        if (!AppConfig.getInstance(this).configPrefs.getBoolean("is_reconnecting", false)) {
            Class<?>[] engines = {OpenVpnService.class, OpenVPNService.class, V2rayVPNService.class,
                    MapVpnService.class, CharonVpnService.class};
            for (Class<?> engine : engines) {
                try {
                    stopService(new Intent(this, engine));
                } catch (Exception e) {
                    Log.d("marshal_VpnKillerService", "stop " + engine.getSimpleName() + ": " + e);
                }
            }
        }

        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
