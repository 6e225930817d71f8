package contracts;

import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velnerix.parsvpnpublic.MainActivity;

import contract.StartForResultContract;

/**
 * One class in two roles. Made with no arguments it is the start-for-result contract (the splash
 * screen registers it with a LaunchCallback). Made with a kind and a target it is the result
 * callback: kind 4 is MainActivity's VPN consent, which on RESULT_OK carries on with
 * requestVpnPermission (now past the consent, it asks for the notification permission).
 */
public class ResultCallback extends StartForResultContract implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final Object target;

    public ResultCallback() {
        this(0, null);
    }

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (kind == 4) {
            MainActivity activity = (MainActivity) target;
            Log.d("parsvpn_mainACtivity", "vpn consent: " + result.getResultCode());
            if (isOk(result)) {
                activity.requestVpnPermission();
            }
        }
    }
}
