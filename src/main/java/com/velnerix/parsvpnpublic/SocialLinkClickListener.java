package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.view.View;

public final class SocialLinkClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;
    public final Context context;

    public SocialLinkClickListener(LoginActivity activity, Context binding, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = binding;
    }

    @Override
    public final void onClick(View view) {
        int linkType = mode;
        Context binding = context;
        LoginActivity activity = this.activity;
        switch (linkType) {
            case 0:
                Utils.openUrl(binding, AppConfig.getInstance(activity).getSocialsLinks().get("forget_password"));
                break;
            case 1:
                Utils.openUrl(binding, AppConfig.getInstance(activity).getSocialsLinks().get("buy_account"));
                break;
            case 2:
                Utils.openUrl(binding, AppConfig.getInstance(activity).getSocialsLinks().get("instagram"));
                break;
            case 3:
                Utils.openUrl(binding, AppConfig.getInstance(activity).getSocialsLinks().get("youtube"));
                break;
            case 4:
                Utils.openUrl(binding, AppConfig.getInstance(activity).getSocialsLinks().get("website"));
                break;
            default:
                Utils.openUrl(binding, AppConfig.getInstance(activity).getSocialsLinks().get("telegram"));
                break;
        }
    }
}
