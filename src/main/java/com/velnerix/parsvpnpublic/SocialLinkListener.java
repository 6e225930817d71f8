/*
 * Maps the mode given at construction to a social key. On click, it looks that key up in the links
 * held by AppConfig and opens the link through Utils.openUrl.
 */
package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.view.View;

/**
 * The social holders in the drawer: 0 instagram, 1 telegram, 2 youtube, 3 website. The links are
 * the ones the account server sent (AppConfig.getSocialsLinks).
 */
public final class SocialLinkListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Context context;

    public SocialLinkListener(MainActivity activity, Context context, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        String key;
        // Mode 3, and any other value not matched above, falls to "website".
        switch (mode) {
            case 0:
                key = "instagram";
                break;
            case 1:
                key = "telegram";
                break;
            case 2:
                key = "youtube";
                break;
            default:
                key = "website";
                break;
        }
        // The map is read at each click, not at construction, so newer links from the account
        // server take effect. When a key has no link, openUrl gets null or empty and does nothing.
        Utils.openUrl(context, AppConfig.getInstance(activity).getSocialsLinks().get(key));
    }
}
