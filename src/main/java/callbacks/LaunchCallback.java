package callbacks;

import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velnerix.parsvpnpublic.SplashScreenActivity;

import contract.StartForResultContract;

/**
 * Result of a screen the splash screen started for a result (kind 5): when it comes back OK the
 * startup goes on with the network check and the account request.
 */
public final class LaunchCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final SplashScreenActivity activity;

    public LaunchCallback(int kind, SplashScreenActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Log.d("marshal_SplashScreenActivity", "result " + kind + ": " + result.getResultCode());
        if (StartForResultContract.isOk(result)) {
            activity.checkNetworkAndLaunch(SplashScreenActivity.DEFAULT_INDEX);
        }
    }
}
