/*
 * Handles the login button. It plays a short press animation, then reads and trims the username
 * and password into the LoginActivity fields. If a field is empty it gets focus; otherwise both
 * values are saved and the login wait begins. Saved credentials go to the "AppPrefs" file, where
 * AppConfig.getUsername and getPassword read them. The request itself starts one second later,
 * through a CountdownRunnable built with this listener.
 */
package com.velnerix.parsvpnpublic;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import tasks.CountdownRunnable;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final EditText usernameField;
    public final EditText passwordField;

    public LoginClickListener(LoginActivity activity, EditText etUsername, EditText etPassword) {
        this.activity = activity;
        this.usernameField = etUsername;
        this.passwordField = etPassword;
    }

    @Override
    public final void onClick(View view) {
        // Initialize animators for the shrink effect
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f);
        // Initialize animators for the grow effect
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f);
        // Set duration for all animations
        shrinkX.setDuration(100);
        shrinkY.setDuration(100);
        scaleUpX.setDuration(100);
        scaleUpY.setDuration(100);

        // Chain the animations
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(shrinkX).with(shrinkY); // Shrink first
        // The grow pair starts when shrinkY ends, so the button dips to 80% over 100 ms and
        // returns over the next 100 ms.
        animatorSet.play(scaleUpX).with(scaleUpY).after(shrinkY); // Grow second
        animatorSet.start();

        activity.username = usernameField.getText().toString();
        activity.password = passwordField.getText().toString();

        // Trimming happens before the empty checks, so input of only spaces counts as empty, and
        // saved values carry no surrounding whitespace.
        activity.username = activity.username.trim();
        activity.password = activity.password.trim();

        if (activity.username.isEmpty()) {
            usernameField.requestFocus();
        } else if (activity.password.isEmpty()) {
            passwordField.requestFocus();
        } else {
            // Save credentials
            AppConfig.getInstance(activity).prefs.edit().putString("username", activity.username).apply();
            AppConfig.getInstance(activity).prefs.edit().putString("password", activity.password).apply();
            // Disables the activity's input through SetEnabledTask while the request is pending;
            // LoginUiTask passes true with the same arguments to undo it.
            activity.runOnUiThread(new androidx.appcompat.widget.SetEnabledTask(activity, 6, false));
            activity.loadingView.setVisibility(View.VISIBLE);
            (new Handler()).postDelayed(new CountdownRunnable(14, this), 1000);
        }
    }
}
