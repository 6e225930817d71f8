package com.velnerix.parsvpnpublic;

import android.util.Log;

/**
 * The auto-connect checker kept in AppConfig.autoConnectThread (started by
 * MainActivity.startAutoConnectChecker, stopped by interrupt). Kind 0: every few seconds it looks
 * for a recorded drop (AppConfig disconnect time, set when an engine reports a stopped state while
 * the session should be up) and, once the drop is older than RETRY_DELAY seconds, runs one
 * tryReconnect on the UI thread. tryReconnect gives up after ten tries and interrupts this thread.
 */
public final class AutoConnectThread extends Thread {
    public static final long CHECK_INTERVAL_MS = 2000L;
    public static final long RETRY_DELAY = 5L;

    public final int kind;
    public final MainActivity activity;

    public AutoConnectThread(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.d("parsvpn_mainACtivity", "AutoConnectThread: running");
        while (!isInterrupted()) {
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
            AppConfig config = activity.appConfig;
            if (!config.configPrefs.getBoolean("config_auto_connect", true)) {
                break;
            }
            long droppedAt = config.getLastRecheckTime();
            long now = Utils.currentTimeSeconds();
            if (droppedAt > 0 && now - droppedAt >= RETRY_DELAY) {
                // The next try waits a full delay again unless the tunnel comes back first
                // (the connected state clears the drop time).
                config.setLastRecheckTime(now);
                activity.runOnUiThread(new MainRunnable(activity, null, 4));
            }
        }
        Log.d("parsvpn_mainACtivity", "AutoConnectThread: stopped");
    }
}
