// Stand-in for the V2Ray VPN service of the dev7 V2Ray library (dev.dev7.lib.v2ray), which no
// registry serves. It takes the start and stop commands, runs the core through the app's
// V2rayCoreManager (which reports with the V2RAY_SERVICE_STATICS_INTENT broadcast) and keeps the
// tunnel state, but it establishes no tunnel interface.
package dev.dev7.lib.v2ray.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import v2rayconfig.V2rayConfig;
import v2raymanager.V2rayCoreManager;

public class V2rayVPNService extends VpnService {

    /** Broadcast that carries a command to the running service. */
    public static final String COMMAND_INTENT = "V2RAY_SERVICE_COMMAND_INTENT";
    public static final String EXTRA_COMMAND = "COMMAND";
    public static final String EXTRA_CONFIG = "V2RAY_CONFIG";
    public static final String COMMAND_START = "START_SERVICE";
    public static final String COMMAND_STOP = "STOP_SERVICE";

    static final String TAG = "V2rayVPNService";

    V2rayConfig config;
    boolean tunnelUp;
    /** The start id of the last command handled; shutdownTunnel() stops the service only if no newer start came. */
    int lastStartId;

    final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (COMMAND_STOP.equals(intent.getStringExtra(EXTRA_COMMAND))) {
                V2rayCoreManager.getInstance().stopCore();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(COMMAND_INTENT);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);
        if (COMMAND_START.equals(command)) {
            config = (V2rayConfig) intent.getSerializableExtra(EXTRA_CONFIG);
            // A core that still runs is stopped inside startCore; its shutdownTunnel() then uses the older
            // start id, so this newer start keeps the service alive.
            boolean started = config != null && V2rayCoreManager.getInstance().startCore(this, config);
            lastStartId = startId;
            if (!started) {
                stopSelf(startId);
            }
        } else if (COMMAND_STOP.equals(command)) {
            lastStartId = startId;
            V2rayCoreManager.getInstance().stopCore();
        }
        return START_NOT_STICKY;
    }

    /** The core has set up: bring the tunnel up (here only its state; no interface is made). */
    public void setupTunnel() {
        tunnelUp = true;
        Log.i(TAG, "tunnel up for " + config.remarks + " (" + config.serverAddress + ":" + config.serverPort
                + "), all routes to socks 127.0.0.1:" + config.socksPort
                + (config.disallowedApps == null ? "" : ", excluding " + config.disallowedApps.size() + " app(s)")
                + " (stand-in: no interface is established)");
    }

    /** The core has shut down: take the tunnel down and stop the service. */
    public void shutdownTunnel() {
        tunnelUp = false;
        Log.i(TAG, "tunnel down");
        stopSelf(lastStartId);
    }

    @Override
    public void onRevoke() {
        V2rayCoreManager.getInstance().stopCore();
    }

    @Override
    public void onDestroy() {
        // Stopped from outside (stopService) while its core still runs: the core stops with it.
        if (V2rayCoreManager.getInstance().controller.service == this) {
            V2rayCoreManager.getInstance().stopCore();
        }
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
