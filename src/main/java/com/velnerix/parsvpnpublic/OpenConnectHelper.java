/*
 * Keeps the main screen in step with the OpenConnect engine service. The constructor registers the
 * status receiver and then binds the service. Both paths feed onUpdate: the bind reports a session
 * that is already running, and each broadcast reports a new state. onUpdate turns the engine state
 * into a three-way status, passes traffic totals and per-report deltas to the activity, and routes
 * a disconnect either to the error hub or to a plain state change. close undoes the registration
 * and the binding.
 */
package com.velnerix.parsvpnpublic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.openconnect.core.OpenVpnService;
import status.ConnectionStatus;
import vpncore.StateLevel;

/**
 * Follows the OpenConnect session (s_2) for the main screen: binds OpenVpnService (session is the
 * bound service, null until bound) and listens to its status broadcast. Each state goes to the
 * screen through the activity's engine-state callback, the traffic totals through onTraffic, and a
 * failed session's error through LogListenerHub. close() stops following.
 */
public final class OpenConnectHelper {
    public final Context context;
    public final MainActivity activity;
    public OpenVpnService session;

    /**
     * Result of bindService. close unbinds only when this is true.
     */
    public final boolean bound;
    /**
     * Totals from the previous report, used to compute per-report deltas. They are reset to 0
     * after each disconnect.
     */
    public long lastRxBytes = 0;
    public long lastTxBytes = 0;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof OpenVpnService.LocalBinder)) {
                Log.d("parsvpn_openconnect", "onServiceConnected: not a local binder: " + binder);
                return;
            }
            // Set only for a local binder, so a binder from another process leaves session null.
            session = ((OpenVpnService.LocalBinder) binder).getService();
            // A session that is already running is shown at once; an idle one reports nothing.
            int state = session.getConnectionState();
            if (state != OpenVpnService.STATE_DISCONNECTED) {
                onUpdate(state, session.getRxBytes(), session.getTxBytes(), null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            session = null;
        }
    };

    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without these extras counts as disconnected, with zero traffic and no
            // error.
            onUpdate(intent.getIntExtra(OpenVpnService.EXTRA_STATE, OpenVpnService.STATE_DISCONNECTED),
                    intent.getLongExtra(OpenVpnService.EXTRA_RX_BYTES, 0L),
                    intent.getLongExtra(OpenVpnService.EXTRA_TX_BYTES, 0L),
                    intent.getStringExtra(OpenVpnService.EXTRA_ERROR));
        }
    };

    public OpenConnectHelper(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;

        IntentFilter filter = new IntentFilter(OpenVpnService.ACTION_VPN_STATUS);
        // From Android 13 the receiver must be registered with an export flag; NOT_EXPORTED limits
        // it to broadcasts sent from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, filter);
        }
        // Registration comes before binding, so a status broadcast can arrive while session is
        // still null.
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only the connected and disconnected states map exactly. Every other engine state counts as
     * connecting.
     */
    public static ConnectionStatus toStatus(int state) {
        if (state == OpenVpnService.STATE_CONNECTED) {
            return ConnectionStatus.CONNECTED;
        }
        if (state == OpenVpnService.STATE_DISCONNECTED) {
            return ConnectionStatus.DISCONNECTED;
        }
        return ConnectionStatus.CONNECTING;
    }

    public final void onUpdate(int state, long rxBytes, long txBytes, String error) {
        ConnectionStatus status = toStatus(state);
        Log.d("parsvpn_openconnect", "onUpdate: " + status + (error == null ? "" : " " + error));

        // The delta is taken against the previous report. For example, last 1000 and now 1500
        // gives 500. Because the totals reset on disconnect, the first report of the next session
        // gives its whole total as the delta.
        activity.onTraffic(rxBytes, txBytes, rxBytes - lastRxBytes, txBytes - lastTxBytes);
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;

        // The case number comes from the status's ordinal through StateSwitchMap's table, not from
        // the ordinal itself.
        switch (StateSwitchMap.CONNECTION_STATUS_CASES[status.ordinal()]) {
            case 1:
                activity.onStateChanged("CONNECTED", StateLevel.CONNECTED);
                break;
            case 2:
                lastRxBytes = 0;
                lastTxBytes = 0;
                // With an error, the hub gets it and the activity gets no state call here. Without
                // one, the screen simply shows disconnected.
                if (error != null) {
                    LogListenerHub.getInstance().onGlobalLog(error);
                } else {
                    activity.onStateChanged("DISCONNECTED", StateLevel.NOT_CONNECTED);
                }
                break;
            case 3:
                activity.onStateChanged("CONNECTING", StateLevel.CONNECTING);
                break;
            default:
                break;
        }
    }

    /** Stops following the session: no more reports reach the screen. */
    public final void close() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second close. The exception is logged and ignored.
            context.unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("parsvpn_openconnect", "close: " + e);
        }
        if (bound) {
            context.unbindService(connection);
        }
        // Cleared here as well, because unbindService does not call onServiceDisconnected.
        session = null;
    }
}
