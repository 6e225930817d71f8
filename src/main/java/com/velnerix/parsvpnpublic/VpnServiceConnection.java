/*
 * Binds MainActivity to the VPN state service. When connected it stores the service on the
 * activity, registers the activity as a state listener and brings the screen in line with the
 * current state; when disconnected it drops the reference.
 */
package com.velnerix.parsvpnpublic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.strongswan.android.logic.VpnStateService;

public final class VpnServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The cast requires the service to return its LocalBinder, which only works when the
        // service runs in the same process.
        activity.vpnStateService = ((VpnStateService.LocalBinder)binder).getService();
        activity.vpnStateService.registerListener(activity);
        Log.d("marshal_mainACtivity", "[IpSec]onServiceConnected: " + activity.vpnStateService.getState());
        // Runs after registration so no later state change is missed.
        activity.handleConnectedState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The field stays null until the next onServiceConnected, so callers must check it before
        // use.
        activity.vpnStateService = null;
    }

    public VpnServiceConnection(MainActivity activity) {
        this.activity = activity;
    }
}
