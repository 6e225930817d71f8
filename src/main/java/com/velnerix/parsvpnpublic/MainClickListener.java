package com.velnerix.parsvpnpublic;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.velnerix.parsvpnpublic.perApp.PerAppActivity;

/**
 * Clicks on the main screen: 0 logout, 1 open the drawer, 2 choose a service (result 123456),
 * 3 choose a server (result 123457), 4 the power button, 5 choose the per-app list (result 9999).
 */
public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public MainClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // A running or starting tunnel is stopped before the user's data goes, then the
                // login screen opens in a fresh task.
                if (activity.appConfig.isConnected()
                        || activity.appConfig.configPrefs.getInt("connection_status", MainActivity.DEFAULT_VALUE) != 0) {
                    activity.stopVpn();
                }
                Utils.clearUserData(activity);
                Intent loginIntent = new Intent(activity, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(loginIntent);
                activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                activity.finishAffinity();
                return;
            }
            case 1:
                activity.drawerLayout.openDrawer(Gravity.START);
                return;
            case 2:
                activity.startActivityForResult(new Intent(activity, ChooseService.class), ChooseService.REQUEST_CODE);
                activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                return;
            case 3:
                activity.startActivityForResult(new Intent(activity, ChooseServer.class), 123457);
                activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                return;
            case 4:
                // Connected: the press disconnects. Otherwise connectVpn starts a connection, or
                // cancels the one that is still starting (connection_status 1).
                if (activity.appConfig.isConnected()) {
                    activity.appConfig.setConnectionStatus(0);
                    activity.stopVpn();
                } else {
                    activity.connectVpn();
                }
                return;
            default:
                activity.startActivityForResult(new Intent(activity, PerAppActivity.class), 9999);
                activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        }
    }
}
