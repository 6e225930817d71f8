/*
 * Runs on the splash screen after a server request, with behaviour chosen by mode: mode 0 shows a
 * locked-app error, and any other mode retries or falls back. The DelayedLaunchRunnable in
 * state.target supplies the activity and the server index that was tried. The fallback first moves
 * to the next index while AppConfig.firstKeyList has one. It then tries the stored encrypted
 * "LAST_DATA" together with saved credentials. Failing both, it shows an error whose dismissal
 * exits the app.
 */
package com.velnerix.parsvpnpublic;

import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import app.compat.MultiTypeHolder;

public final class ConnectRetryTask implements Runnable {
    public final MultiTypeHolder state;
    public final int mode;

    public ConnectRetryTask(MultiTypeHolder state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final void run() {
        int currentMode = mode;
        MultiTypeHolder request = state;
        switch (currentMode) {
            case 0:
                new Utils().showAlert(((DelayedLaunchRunnable)request.target).activity, ((DelayedLaunchRunnable)request.target).activity.findViewById(R.id.alertDialog), "error", ((DelayedLaunchRunnable)request.target).activity.getString(R.string.alert_head_error), ((DelayedLaunchRunnable)request.target).activity.getString(R.string.app_locked), new MultiTypeHolder(13, this));
                break;
            default:
                Toast.makeText(((DelayedLaunchRunnable)request.target).activity, "Trying...", Toast.LENGTH_SHORT).show();
                // With two first keys: after index 0 fails, 2 > 1, so connectTo(1) runs; after
                // index 1 fails, 2 > 2 is false and the fallback below runs.
                if (AppConfig.firstKeyList.size() > ((DelayedLaunchRunnable)request.target).mode + 1) {
                    ((DelayedLaunchRunnable)request.target).activity.connectTo(((DelayedLaunchRunnable)request.target).mode+1);
                    break;
                }
                try {
                    JSONObject cachedData = null;
                    try {
                        // An empty or unreadable "LAST_DATA" leaves cachedData null instead of
                        // aborting the fallback.
                        cachedData = new JSONObject(Utils.decrypt(AppConfig.getInstance(((DelayedLaunchRunnable)request.target).activity).configPrefs.getString("LAST_DATA", "")));
                    } catch (Exception e) {
                        // Missing or unreadable stored data stays null
                    }
                    ((DelayedLaunchRunnable)request.target).activity.appConfig.setServerDataCache(cachedData);
                    // Proceeding offline needs both saved credentials and readable stored data;
                    // expire_sec is then set to 21600 seconds, which is six hours.
                    if (!((DelayedLaunchRunnable)request.target).activity.appConfig.getUsername().isEmpty() && !((DelayedLaunchRunnable)request.target).activity.appConfig.getPassword().isEmpty()) {
                        JSONObject storedData = null;
                        try {
                            storedData = new JSONObject(Utils.decrypt(AppConfig.getInstance(((DelayedLaunchRunnable)request.target).activity).configPrefs.getString("LAST_DATA", "")));
                        } catch (Exception e) {
                            // Missing or unreadable stored data stays null
                        }
                        if (storedData != null) {
                            ((DelayedLaunchRunnable)request.target).activity.appConfig.configPrefs.edit().putInt("expire_sec", 21600).apply();
                            ((DelayedLaunchRunnable)request.target).activity.proceed();
                            break;
                        }
                    }
                    Log.d("appdev_SplashScreenActivity", "onFailure: Trying: FH");
                    // Dismissing this alert runs ExitAction, which closes the activities and ends
                    // the process.
                    new Utils().showAlert(((DelayedLaunchRunnable)request.target).activity, ((DelayedLaunchRunnable)request.target).activity.findViewById(R.id.alertDialog), "error", ((DelayedLaunchRunnable)request.target).activity.getString(R.string.alert_head_error), ((DelayedLaunchRunnable)request.target).activity.getString(R.string.alert_host_not_respond), new ExitAction(this, 0));
                } catch (Exception e) {
                    new Utils().showAlert(((DelayedLaunchRunnable)request.target).activity, ((DelayedLaunchRunnable)request.target).activity.findViewById(R.id.alertDialog), "error", ((DelayedLaunchRunnable)request.target).activity.getString(R.string.alert_head_error), ((DelayedLaunchRunnable)request.target).activity.getString(R.string.alert_host_not_respond), new ExitAction(this, 1));
                }
                break;
        }
    }
}
