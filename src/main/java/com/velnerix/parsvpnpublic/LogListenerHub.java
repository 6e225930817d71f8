/*
 * Lazily created singleton that passes a global log message to each registered listener, casting
 * every listener to MainActivity. If "is_reconnecting" is set in app_config, the message is only
 * logged and the start flag is set. Otherwise a localized host-error text containing the message
 * is posted to that activity's UI thread.
 */
package com.velnerix.parsvpnpublic;

import android.util.Log;

import java.util.ArrayList;

public final class LogListenerHub {
    public static LogListenerHub instance;
    public final ArrayList<ActivityListener> listeners = new ArrayList<>();

    public static synchronized LogListenerHub getInstance() {
        if (instance == null) {
            instance = new LogListenerHub();
        }
        return instance;
    }

    public void onGlobalLog(String message) {
        for (ActivityListener listener : listeners) {
            MainActivity activity = (MainActivity) listener;
            // While reconnecting the log is only recorded; otherwise a host error is shown
            if (activity.appConfig.configPrefs.getBoolean("is_reconnecting", false)) {
                activity.appConfig.setStart(true);
                Log.d("appdev_mainACtivity", "openconnect: onGlobalLog: " + message);
                continue;
            }
            String errorText = activity.getString(R.string.hostError, message);
            activity.runOnUiThread(new MainUiTask(activity, errorText, 0));
        }
    }

}
