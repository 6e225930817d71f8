/*
 * Click handler for the login screen's link buttons: mode selects which key of AppConfig's stored
 * social links is opened through Utils.openUrl. Modes 0 to 4 each read their own key, and every
 * other value reads the default branch's key. The links map is re-read from preferences on each
 * click, so updated links apply without rebuilding the listener. A key absent from the map passes
 * null to openUrl.
 */
package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.view.View;

public final class SocialLinkClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;
    public final Context context;

    public SocialLinkClickListener(LoginActivity activity, Context context, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        int linkType = mode;
        LoginActivity activity = this.activity;
        switch (linkType) {
            case 0:
                Utils.openUrl(context, AppConfig.getInstance(activity).getSocialsLinks().get("forget_password"));
                break;
            case 1:
                Utils.openUrl(context, AppConfig.getInstance(activity).getSocialsLinks().get("buy_account"));
                break;
            case 2:
                Utils.openUrl(context, AppConfig.getInstance(activity).getSocialsLinks().get("instagram"));
                break;
            case 3:
                Utils.openUrl(context, AppConfig.getInstance(activity).getSocialsLinks().get("youtube"));
                break;
            case 4:
                Utils.openUrl(context, AppConfig.getInstance(activity).getSocialsLinks().get("website"));
                break;
            default:
                Utils.openUrl(context, AppConfig.getInstance(activity).getSocialsLinks().get("telegram"));
                break;
        }
    }
}
