package com.velnerix.parsvpnpublic;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

/**
 * The per-app switch in the drawer. On, it shows the choose button and the icon grid; off, it
 * hides both. The choice is stored as per_apps_enabled (which syncAppConfig copies to
 * config_per_app) and as config_per_app, which AppConfig.isConfigPerApp and the VPN services read.
 */
public final class PerAppSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final Button chooseButton;

    public PerAppSwitchListener(MainActivity activity, Button chooseButton) {
        this.activity = activity;
        this.chooseButton = chooseButton;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.appConfig.userPrefs.edit().putBoolean("per_apps_enabled", isChecked).apply();
        activity.appConfig.configPrefs.edit().putBoolean("config_per_app", isChecked).apply();
        if (isChecked) {
            chooseButton.setVisibility(View.VISIBLE);
            activity.appGrid.setVisibility(View.VISIBLE);
            activity.loadAppIcons();
        } else {
            chooseButton.setVisibility(View.GONE);
            activity.appGrid.setVisibility(View.GONE);
        }
    }
}
