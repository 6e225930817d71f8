package com.velnerix.parsvpnpublic;

import android.os.Build;
import android.util.Log;

import vpncore.OpenVpnClient;

/**
 * Work for the main screen's UI thread.
 * 1: a state reported by OpenVPN or OpenConnect (the text is the state name): "CONNECTED" moves the screen
 * to the connected look; a stopped state ends the session or, with auto-connect on, marks the drop
 * for the AutoConnectThread.
 * 2: start OpenVPN (s_1) with the profile text through the vpncore client.
 * 3: start V2Ray (s_5) with the JSON config.
 * 4: one reconnect try (from the AutoConnectThread).
 */
public final class MainRunnable implements Runnable {
    public final MainActivity activity;
    public final String value;
    public final int mode;

    public MainRunnable(MainActivity activity, String value, int mode) {
        this.activity = activity;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (mode) {
            case 1:
                // onStateChanged carries the OpenVPN engine's states (ServiceRegistry) and
                // OpenConnect's (OpenConnectHelper), so they count only for s_1 and s_2.
                String service = activity.appConfig.getCurrentService();
                if ("s_1".equals(service) || "s_2".equals(service)) {
                    onState(activity, value);
                }
                return;
            case 2:
                try {
                    synchronized (OpenVpnClient.class) {
                        OpenVpnClient.initialize(activity);
                        activity.openVpnClient = OpenVpnClient.instance;
                    }
                    activity.openVpnProfile = activity.openVpnClient.createProfile(Build.MODEL);
                    activity.openVpnProfile.config = value;
                    activity.openVpnProfile.username = activity.appConfig.getUsername();
                    activity.openVpnProfile.password = activity.appConfig.getPassword();
                    activity.openVpnClient.connect(activity, activity.openVpnProfile);
                } catch (Exception e) {
                    Log.d("parsvpn_mainACtivity", "openvpn start failed: " + e);
                    LogListenerHub.getInstance().onGlobalLog(String.valueOf(e.getMessage()));
                }
                return;
            case 3:
                activity.startV2rayService(value);
                return;
            default:
                activity.tryReconnect();
        }
    }

    public static void onState(MainActivity activity, String state) {
        AppConfig config = activity.appConfig;
        Log.d("parsvpn_mainACtivity", "engine state: " + state);
        if ("CONNECTED".equals(state)) {
            // The timer and the connected look start once per visible session, as for IKEv2 in
            // handleConnectedState.
            if (!activity.connectedLookShown && config.isUserInMain()) {
                activity.connectedLookShown = Boolean.TRUE;
                activity.updateElapsedTime();
                activity.startConnectionTimer();
            }
            if (config.getLastRecheckTime() > 0) {
                config.setLastRecheckTime(0L);
            }
            if (!config.isConnected()) {
                config.setLastReconnectCount(0);
                config.setReconnecting(false);
                config.setConnectionStatus(2);
                config.setConnected(true);
            } else {
                // A reconnect that came back ends reconnect mode, so the next stop resets the UI.
                if (config.getLastReconnectCount() > 0) {
                    config.setLastReconnectCount(0);
                }
                config.setReconnecting(false);
            }
            return;
        }
        if ("DISCONNECTED".equals(state) || "NOPROCESS".equals(state) || "EXITING".equals(state)
                || "AUTH_FAILED".equals(state)) {
            boolean reconnecting = config.configPrefs.getBoolean("is_reconnecting", false);
            if (config.isConnected() || reconnecting) {
                // A session that was up went down: with auto-connect the thread retries after the
                // drop time; without it the session ends here.
                if (config.configPrefs.getBoolean("config_auto_connect", true)) {
                    if (config.getLastRecheckTime() == 0) {
                        config.setLastRecheckTime(Utils.currentTimeSeconds());
                    }
                } else {
                    activity.stopVpn();
                }
            } else if (config.configPrefs.getInt("connection_status", MainActivity.DEFAULT_VALUE) == 1) {
                // The attempt failed before it connected.
                config.setConnectionStatus(0);
                activity.stopVpn();
            }
        }
    }
}
