package com.velnerix.parsvpnpublic;

import android.util.Log;

import v2raycore.ProfileCallback;

/**
 * One callback class for the main screen's two kinds of answers.
 * Profile fetches (V2rayCore.fetchProfile): 0 the V2Ray JSON of an s_5 server, 2 the OpenVPN profile
 * of an s_1 server. Dialogs (Utils.showDialog): 1 the global message, 3 the account-finished
 * dialog, 4 the expiry reminder.
 */
public final class DialogCallback implements ProfileCallback, Runnable {
    public final MainActivity activity;
    public final int mode;

    public DialogCallback(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * The profile text fetched from the server's ProfileUrl. It may arrive on any thread; the work
     * moves to the UI thread. A connect the user already cancelled (connection_status back to 0
     * and no reconnect running) starts nothing.
     */
    @Override
    public final void onProfileLoaded(final String profile) {
        final MainActivity activity = this.activity;
        final AppConfig config = activity.appConfig;
        if (config.configPrefs.getInt("connection_status", MainActivity.DEFAULT_VALUE) == 0
                && !config.configPrefs.getBoolean("is_reconnecting", false)) {
            Log.d("parsvpn_mainACtivity", "profile arrived after cancel, ignored");
            return;
        }
        if (mode == 0) {
            // Kept (encoded) for tryReconnect, which starts V2Ray again from this copy.
            config.configPrefs.edit().putString("cache_last_p2p_config", Utils.encodeConfig(profile)).apply();
            activity.runOnUiThread(new MainRunnable(activity, profile, 3));
        } else {
            config.configPrefs.edit().putString("last_open_vpn_profile", profile).apply();
            activity.runOnUiThread(new MainRunnable(activity, profile, 2));
        }
    }

    /**
     * The profile could not be fetched: the attempt ends and the host error is shown.
     */
    @Override
    public final void onProfileFailed(Exception error) {
        Log.d("parsvpn_mainACtivity", "profile fetch failed: " + error);
        LogListenerHub.getInstance().onGlobalLog(String.valueOf(error.getMessage()));
    }

    /**
     * The dialog's button: the account dialogs (3 and 4) open the renew page the server sent;
     * the global message (1) only closes.
     */
    @Override
    public final void run() {
        if (mode == 3 || mode == 4) {
            String renewUrl = activity.appConfig.configPrefs.getString("renew_url", "");
            if (!renewUrl.isEmpty()) {
                Utils.openUrl(activity, renewUrl);
            }
        }
    }
}
