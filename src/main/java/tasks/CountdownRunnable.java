package tasks;

import android.content.Intent;
import android.util.Log;

import com.velnerix.parsvpnpublic.AccountChecker;
import com.velnerix.parsvpnpublic.AppConfig;
import com.velnerix.parsvpnpublic.LoginActivity;
import com.velnerix.parsvpnpublic.LoginClickListener;
import com.velnerix.parsvpnpublic.LoginRequestCallback;
import com.velnerix.parsvpnpublic.LoginUiTask;
import com.velnerix.parsvpnpublic.R;
import com.velnerix.parsvpnpublic.SplashScreenActivity;
import com.velnerix.parsvpnpublic.Utils;

import network.ApiClient;

/**
 * Delayed step; kind selects the role and the type target must have:
 * 13 one second tick of an AccountChecker, 14 the login request of a LoginClickListener,
 * 15 leaving the login screen after the success alert of a LoginUiTask.
 */
public final class CountdownRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CountdownRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 13: {
                AccountChecker checker = (AccountChecker) target;
                checker.remainingSeconds--;
                if (checker.remainingSeconds > 0) {
                    checker.handler.postDelayed(this, 1000);
                    return;
                }
                // The account time is used up. A negative expire_sec is what the main screen
                // reads as a finished account: it stops the VPN and shows the dialog.
                Log.d("marshal_AccountChecker", "countdown finished");
                AppConfig.getInstance(checker).configPrefs.edit().putInt("expire_sec", -1).apply();
                checker.stopForeground(true);
                checker.stopSelf();
                return;
            }
            case 14: {
                // The first server is asked first; LoginUiTask moves on to the next ones.
                LoginActivity activity = ((LoginClickListener) target).activity;
                ApiClient.sendRequest(activity, Utils.getServerUrl(activity, LoginActivity.DEFAULT_INDEX),
                        new LoginRequestCallback(activity, LoginActivity.DEFAULT_INDEX));
                return;
            }
            default: {
                // The splash screen starts the app again with the stored credentials and opens the
                // main screen.
                LoginActivity activity = (LoginActivity) ((LoginUiTask) target).request.activity;
                Intent intent = new Intent(activity, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                activity.finish();
            }
        }
    }
}
