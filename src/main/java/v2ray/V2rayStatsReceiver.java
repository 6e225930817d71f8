package v2ray;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the V2Ray connection state from the V2RAY_SERVICE_STATICS_INTENT broadcast in
 * V2rayBridge.connectionState. SplashScreenActivity registers the one shared instance.
 */
public final class V2rayStatsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(V2rayBridge.EXTRA_STATE);
        if (state != null) {
            V2rayBridge.connectionState = state;
        }
    }
}
