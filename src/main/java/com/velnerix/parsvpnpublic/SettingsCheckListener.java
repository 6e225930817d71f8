/*
 * One toggle handler for several switches, choosing the action by mode: 0 night mode, 1 the
 * language_fa setting, 2 auto-connect, 3 kill switch, and any other value the system-apps filter
 * of PerAppActivity. Modes 0 to 3 cast the target to MainActivity, so they may only be attached to
 * switches on that screen. Preference writes use apply and are asynchronous.
 */
package com.velnerix.parsvpnpublic;

import android.content.Intent;
import android.widget.CompoundButton;

import com.velnerix.parsvpnpublic.perApp.PerAppActivity;

import base.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final BaseActivity target;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int mode = this.mode;
        final BaseActivity base = this.target;
        switch (mode) {
            default: {
                PerAppActivity activity = (PerAppActivity) base;
                activity.showSystemApps = isChecked;
                // Reruns the filter with an empty query so the list reflects the new setting at
                // once.
                PerAppActivity.filterApps(activity, "");
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) base;
                // Each setting is written under two keys. Keep both in step.
                activity.appConfig.configPrefs.edit().putBoolean("kill_switch", isChecked).apply();
                activity.appConfig.configPrefs.edit().putBoolean("config_kill_switch", isChecked).apply();
                // Opens the system VPN settings screen after every change, on or off.
                activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) base;
                activity.appConfig.configPrefs.edit().putBoolean("auto_connect", isChecked).apply();
                activity.appConfig.configPrefs.edit().putBoolean("config_auto_connect", isChecked).apply();
                if (isChecked) {
                        // Auto-connect is recorded at once, but the checker starts only if isStart
                        // reports true.
                        activity.appConfig.setUserInMain(true);
                    if (activity.appConfig.isStart()) activity.startAutoConnectChecker();
                }
                else {
                    // Stops the thread kept in AppConfig.autoConnectThread and clears it, so
                    // enabling again starts from an empty reference.
                    final Thread autoConnectThread = AppConfig.autoConnectThread;
                    if (autoConnectThread != null) {
                        autoConnectThread.interrupt();
                        AppConfig.autoConnectThread = null;
                    }
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) base;
                // The two keys live in different stores: language_fa in prefs, locale_fa in
                // configPrefs.
                activity.appConfig.prefs.edit().putBoolean("language_fa", isChecked).apply();
                activity.appConfig.configPrefs.edit().putBoolean("locale_fa", isChecked).apply();
                Utils.applyLocale(activity, isChecked);
                // Recreating reloads resources under the locale just applied.
                activity.recreate();
                return;
            }
            case 0: {
                // Switches the app-wide night mode before the choice is saved.
                AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

                MainActivity activity = (MainActivity) base;
                activity.appConfig.configPrefs.edit().putBoolean("night_mode", isChecked).apply();
            }
        }
    }

    public SettingsCheckListener(BaseActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
