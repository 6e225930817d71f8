package com.velnerix.parsvpnpublic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.openconnect.core.OpenVpnService;
import v2ray.V2rayBridge;

/**
 * The main screen's two receivers (registered in onResume, unregistered in onPause).
 * 0: "V2RAY_SERVICE_STATICS_INTENT" from the V2Ray service: its state (CONNECTED, CONNECTING,
 * DISCONNECTED) and the session traffic totals.
 * 1: "parsvpn_broadcast" from the app's own services (MAP): "type" connected / disconnected,
 * and "agent" (the user agent MAP chose, only logged).
 */
public final class MainReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int mode;

    public MainReceiver(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity activity = this.activity;
        if (mode == 0) {
            String state = intent.getStringExtra(V2rayBridge.EXTRA_STATE);
            // Only a V2Ray session follows this broadcast; its totals count while it is connected
            // (the stop already flushed them).
            String service = activity.appConfig.getCurrentService();
            if (state != null && ("s_5".equals(service) || "V2ray".equals(service))) {
                if (V2rayBridge.STATE_CONNECTED.equals(state)) {
                    readTraffic(activity, intent, V2rayBridge.EXTRA_DOWNLOAD_TRAFFIC, V2rayBridge.EXTRA_UPLOAD_TRAFFIC);
                }
                MainRunnable.onState(activity, state);
            }
            return;
        }
        String type = intent.getStringExtra("type");
        Log.d("parsvpn_mainACtivity", "parsvpn_broadcast: " + type + " " + intent.getStringExtra("value"));
        if ("connected".equals(type)) {
            MainRunnable.onState(activity, "CONNECTED");
        } else if ("disconnected".equals(type)) {
            MainRunnable.onState(activity, "DISCONNECTED");
        }
    }

    /**
     * Session totals become the pending values that flushTrafficCounters adds to TRAFFIC_DOWN and
     * TRAFFIC_UP; the labels show the stored total + the part of the session not stored yet.
     */
    public static void readTraffic(MainActivity activity, Intent intent, String downKey, String upKey) {
        if (!intent.hasExtra(downKey) || !intent.hasExtra(upKey)) {
            return;
        }
        long down = intent.getLongExtra(downKey, 0L);
        long up = intent.getLongExtra(upKey, 0L);
        activity.onTraffic(down, up, 0L, 0L);
        try {
            long storedDown = Long.parseLong(activity.appConfig.userPrefs.getString("TRAFFIC_DOWN", "0"));
            long storedUp = Long.parseLong(activity.appConfig.userPrefs.getString("TRAFFIC_UP", "0"));
            activity.downloadTraffic.setText(OpenVpnService.humanReadableByteCount(storedDown + down - activity.flushedDownload));
            activity.uploadTraffic.setText(OpenVpnService.humanReadableByteCount(storedUp + up - activity.flushedUpload));
        } catch (Exception e) {
        }
    }
}
