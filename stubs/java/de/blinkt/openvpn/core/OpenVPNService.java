// Stand-in for OpenVPN for Android's OpenVPNService (de.blinkt.openvpn.core), the OpenVPN engine
// the app drives for service s_1. No registry serves it, so this small stand-in takes the app's
// calls, reads the profile, keeps the connection state and reports state and byte counts through
// vpncore.ServiceRegistry as the engine would, but it opens no tunnel and sends no packets.
package de.blinkt.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Random;

import vpncore.StateLevel;
import vpncore.ServiceRegistry;
import vpncore.VpnServiceStub;

/**
 * Unlike the real engine, this stub opens no tunnel and starts no openvpn process, so the states
 * and byte counts it hands to ServiceRegistry are produced here, not measured.
 */
public class OpenVPNService extends VpnService {

    /** Bind action that returns the VpnServiceStub binder. */
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    /** Start action: the intent carries the profile in the extras below. */
    public static final String START_VPN = "de.blinkt.openvpn.START_VPN";
    /** Broadcast that makes a running service close its connection. */
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    public static final String EXTRA_NAME = "de.blinkt.openvpn.profileName";
    public static final String EXTRA_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.profileConfig";
    public static final String EXTRA_USERNAME = "de.blinkt.openvpn.username";
    public static final String EXTRA_PASSWORD = "de.blinkt.openvpn.password";

    static final String TAG = "OpenVPN";
    static final String[] CONNECT_STEPS = {"WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP"};

    final Handler handler = new Handler(Looper.getMainLooper());

    /** The last profile started, kept so setActive(true) can start it again. */
    Intent lastStart;
    boolean active;
    String remote;
    long downloaded;
    long uploaded;
    Random traffic;

    final VpnServiceStub binder = new VpnServiceStub() {
        @Override
        public boolean setActive(boolean activate) {
            if (!activate) {
                return stopVpn();
            }
            if (lastStart == null) {
                return false;
            }
            startVpn(lastStart);
            return true;
        }
    };

    final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopVpn();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(DISCONNECT_VPN);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(disconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(disconnectReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && START_VPN.equals(intent.getAction())) {
            startVpn(intent);
        }
        return START_NOT_STICKY;
    }

    /** Replaces any running connection with the profile in the intent. */
    void startVpn(Intent intent) {
        handler.removeCallbacksAndMessages(null);
        active = false;
        lastStart = intent;
        String name = intent.getStringExtra(EXTRA_NAME);
        String config = intent.getStringExtra(EXTRA_CONFIG);
        String username = intent.getStringExtra(EXTRA_USERNAME);
        String password = intent.getStringExtra(EXTRA_PASSWORD);

        ServiceRegistry.resetState();
        downloaded = 0;
        uploaded = 0;

        remote = null;
        boolean needsAuth = false;
        boolean inBlock = false;
        for (String raw : (config == null ? "" : config).split("\n")) {
            String line = raw.trim();
            if (line.startsWith("</")) {
                inBlock = false;
                continue;
            }
            if (line.startsWith("<")) {
                inBlock = true;
                continue;
            }
            if (inBlock || line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words[0].equals("remote") && words.length > 1 && remote == null) {
                remote = words[1] + ":" + (words.length > 2 ? words[2] : "1194");
            } else if (words[0].equals("auth-user-pass")) {
                needsAuth = true;
            }
        }

        if (remote == null) {
            Log.w(TAG, "profile " + name + " has no remote: nothing started");
            ServiceRegistry.updateState("NOPROCESS", StateLevel.NOT_CONNECTED);
            stopSelf();
            return;
        }
        if (needsAuth && (username == null || username.isEmpty() || password == null || password.isEmpty())) {
            Log.w(TAG, "profile " + name + " needs a username and password: nothing started");
            ServiceRegistry.updateState("AUTH_FAILED", StateLevel.NOT_CONNECTED);
            stopSelf();
            return;
        }

        Log.i(TAG, "starting profile " + name + " to " + remote + " (stand-in: no tunnel is opened)");
        active = true;
        traffic = new Random(remote.hashCode());
        ServiceRegistry.updateState("VPN_GENERATE_CONFIG", StateLevel.CONNECTING);
        // The connecting states are a fixed script, one every 300 ms (WAIT at 300, AUTH at 600,
        // GET_CONFIG at 900, ASSIGN_IP at 1200, CONNECTED at 1500). The real service reports its
        // states from the running openvpn process.
        for (int i = 0; i < CONNECT_STEPS.length; i++) {
            final String step = CONNECT_STEPS[i];
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ServiceRegistry.updateState(step, StateLevel.CONNECTING);
                }
            }, 300L * (i + 1));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "connected to " + remote);
                ServiceRegistry.updateState("CONNECTED", StateLevel.CONNECTED);
                handler.postDelayed(trafficTick, 1000);
            }
        }, 300L * (CONNECT_STEPS.length + 1));
    }

    /** The byte counts grow every second while connected, as the engine reports them. */
    final Runnable trafficTick = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            // Each tick adds a seeded random 20000 to 79999 bytes down and 4000 to 15999 bytes up.
            // For the same remote the sequence is the same every run, whereas the real engine
            // reports the bytes the tunnel actually carried.
            downloaded += 20000 + traffic.nextInt(60000);
            uploaded += 4000 + traffic.nextInt(12000);
            ServiceRegistry.updateTraffic(downloaded, uploaded);
            handler.postDelayed(this, 1000);
        }
    };

    /** Closes the connection; returns false when there was none. */
    boolean stopVpn() {
        handler.removeCallbacksAndMessages(null);
        if (!active) {
            return false;
        }
        active = false;
        Log.i(TAG, "disconnected from " + remote);
        ServiceRegistry.updateState("NOPROCESS", StateLevel.NOT_CONNECTED);
        stopSelf();
        return true;
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    @Override
    public void onDestroy() {
        // Stopped from outside (stopService) while connected: the connection closes with it.
        stopVpn();
        try {
            unregisterReceiver(disconnectReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
