/*
 * Applies the result of a login request on the activity, with behaviour chosen by mode. Mode 0
 * restores the form. Mode 1 shows a success alert and schedules a CountdownRunnable two seconds
 * later. Mode 2 shows an error toast. Any other mode retries on the next server index, or restores
 * the form once AppConfig.firstKeyList has no more indexes.
 */
package com.velnerix.parsvpnpublic;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import app.compat.MultiTypeHolder;
import network.ApiClient;
import tasks.CountdownRunnable;

public final class LoginUiTask implements Runnable {
    public final int mode;
    public final LoginRequestCallback request;

    public LoginUiTask(LoginRequestCallback request, int mode) {
        this.mode = mode;
        this.request = request;
    }

    @Override
    public final void run() {
        int index = mode;
        switch (index) {
            case 0:
                LoginActivity activity = ((LoginActivity)request.activity);
                activity.runOnUiThread(new androidx.appcompat.widget.SetEnabledTask(activity, 6, true));
                ((LoginActivity)request.activity).loadingView.setVisibility(View.GONE);
                AnimationUtils.loadAnimation(((LoginActivity)request.activity), R.anim.translate_anim_out).setAnimationListener(new EmptyAnimationListener());
                break;
            case 1:
                new Utils().showAlert(((LoginActivity)request.activity), ((LoginActivity)request.activity).findViewById(R.id.alertDialog), "success", ((LoginActivity)request.activity).getString(R.string.alert_head_success), ((LoginActivity)request.activity).getString(R.string.alert_success_login), new MultiTypeHolder(8, this));
                (new Handler()).postDelayed(new CountdownRunnable(15, this), 2000);
                break;
            case 2:
                Toast.makeText(((LoginActivity)request.activity), "Error...", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(((LoginActivity)request.activity), "Error...", Toast.LENGTH_SHORT).show();
                // Each retry builds a new LoginRequestCallback with attempt+1, so the next failure
                // compares against the raised index. With two first keys, attempt 0 retries once
                // with 1, and attempt 1 stops.
                if (AppConfig.firstKeyList.size() > request.attempt+1) {
                    ApiClient.sendRequest(((LoginActivity)request.activity), Utils.getServerUrl(((LoginActivity)request.activity), request.attempt+1), new LoginRequestCallback(((LoginActivity)request.activity), request.attempt+1));
                    break;
                } else {
                    ((LoginActivity)request.activity).runOnUiThread(new androidx.appcompat.widget.SetEnabledTask(((LoginActivity)request.activity), 6, true));
                    ((LoginActivity)request.activity).loadingView.setVisibility(View.GONE);
                    break;
                }
        }
    }
}
