/*
 * Dismiss callback for ConnectRetryTask's error alerts. It finishes the splash screen's activity
 * task stack and then ends the process with status 0, and both modes behave the same.
 */
package com.velnerix.parsvpnpublic;

public final class ExitAction implements DismissCallback {
    public final int mode;
    public final ConnectRetryTask state;

    public ExitAction(ConnectRetryTask request, int mode) {
        this.mode = mode;
        this.state = request;
    }

    @Override
    public final void onComplete() {
        int i = mode;
        ConnectRetryTask request = state;
        switch (i) {
            case 0:
                ((DelayedLaunchRunnable)request.state.target).activity.finishAffinity();
                System.exit(0);
                break;
            default:
                ((DelayedLaunchRunnable)request.state.target).activity.finishAffinity();
                System.exit(0);
                break;
        }
    }
}
