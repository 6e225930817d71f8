/*
 * Posted by the splash screen to send the request for server index mode. The response handler gets
 * a MultiTypeHolder wrapping this runnable, and ConnectRetryTask later reads the activity and mode
 * back from it.
 */
package com.velnerix.parsvpnpublic;

import app.compat.MultiTypeHolder;
import network.ApiClient;

public final class DelayedLaunchRunnable implements Runnable {
    public final SplashScreenActivity activity;

    public final int mode;

    public DelayedLaunchRunnable(SplashScreenActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        int index = mode;
        SplashScreenActivity activity = this.activity;
        ApiClient.sendRequest(activity, Utils.getServerUrl(activity, index), new MultiTypeHolder(14, this));
    }
}
