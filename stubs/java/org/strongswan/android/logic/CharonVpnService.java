// Stand-in for strongSwan's org.strongswan.android.logic.CharonVpnService (strongSwan VPN client for
// Android, served by no registry here): the VpnService that runs the IKEv2 daemon. Here it only
// runs while a connection is up (started by VpnStateService.connect, stopped by DISCONNECT_ACTION);
// the connection state lives in VpnStateService and no tunnel is opened.
package org.strongswan.android.logic;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

public class CharonVpnService extends VpnService {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    private static final String TAG = "CharonVpnService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || DISCONNECT_ACTION.equals(intent.getAction())) {
            stopSelf();
        } else {
            Log.i(TAG, "running profile " + intent.getStringExtra(VpnStateService.KEY_PROFILE_NAME));
        }
        return START_NOT_STICKY;
    }
}
