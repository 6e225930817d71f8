package com.velnerix.parsvpnpublic;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of one login request, sent to the server of index attempt. The result is shown on the UI
 * thread through LoginUiTask: 1 for accepted credentials, 0 and 2 for a refused login (screen usable
 * again, then the error), and 3 for a failed request (LoginUiTask then tries the next server).
 */
public final class LoginRequestCallback implements ResponseCallback {
    public final Activity activity;
    public final int attempt;

    public LoginRequestCallback(LoginActivity activity, int attempt) {
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public void onSuccess(JSONObject response) {
        LoginActivity login = (LoginActivity) activity;
        try {
            String status = response.getJSONObject("User").getString("Status");
            Log.d("marshal_LoginActivity", "onSuccess: " + status);
            // "FirstUse" is accepted like "OK", as on the splash screen.
            if (status.equals("OK") || status.equals("FirstUse")) {
                // The accepted credentials are stored where the splash screen reads them.
                AppConfig config = AppConfig.getInstance(login);
                config.configPrefs.edit().putString("USERNAME", login.username).apply();
                config.configPrefs.edit().putString("PASSWORD", login.password).apply();
                login.runOnUiThread(new LoginUiTask(this, 1));
            } else {
                login.runOnUiThread(new LoginUiTask(this, 0));
                login.runOnUiThread(new LoginUiTask(this, 2));
            }
        } catch (JSONException e) {
            Log.e("marshal_LoginActivity", "JSONException: " + e);
            login.runOnUiThread(new LoginUiTask(this, 3));
        }
    }

    @Override
    public void onFailure(Exception e) {
        Log.d("marshal_LoginActivity", "onFailure: " + e);
        activity.runOnUiThread(new LoginUiTask(this, 3));
    }

    @Override
    public void onStatus(String message) {
    }
}
