package com.velnerix.parsvpnpublic;

/**
 * UI work posted from other threads. 0: a host error from LogListenerHub: an attempt that is still
 * connecting ends (back to the disconnected look) and the error is shown.
 */
public final class MainUiTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int mode;

    public MainUiTask(MainActivity activity, String message, int mode) {
        this.activity = activity;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (mode == 0) {
            if (activity.appConfig.configPrefs.getInt("connection_status", MainActivity.DEFAULT_VALUE) == 1) {
                activity.appConfig.setConnectionStatus(0);
                activity.stopVpn();
            }
            if (activity.isFinishing()) {
                return;
            }
            new Utils().showDialog(activity,
                    null,
                    "error",
                    activity.getString(R.string.alert_head_error),
                    message,
                    new DialogCallback(activity, 1)
            );
        }
    }
}
