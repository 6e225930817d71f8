// Stand-in for OpenConnect for Android's app.openconnect.core.OpenVpnService (served by no registry
// here), the engine the app drives for service s_2. It is a device: started with a profile UUID,
// username and password, it looks the profile up (compat.AppBootstrap), goes CONNECTING then
// CONNECTED and keeps that state and the traffic totals, which it reports every second and on
// each change through the ACTION_VPN_STATUS broadcast (to this app only); no tunnel is opened, so
// the totals stay 0. disconnect() or a stop ends the session.
package app.openconnect.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

import compat.AppBootstrap;
import profiles.ProfileRecord;

public class OpenVpnService extends VpnService {
    public static final String TAG = "OpenConnect";

    public static final String EXTRA_UUID = "app.openconnect.UUID";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";

    /** Status broadcast: EXTRA_STATE, the totals and, when a session failed, EXTRA_ERROR. */
    public static final String ACTION_VPN_STATUS = "app.openconnect.VPN_STATUS";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_RX_BYTES = "rx_bytes";
    public static final String EXTRA_TX_BYTES = "tx_bytes";
    public static final String EXTRA_ERROR = "error";

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 6;

    private static final long STATUS_INTERVAL_MS = 1000;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mState = STATE_DISCONNECTED;
    private String mError;
    private ProfileRecord mProfile;
    private long mRxBytes;
    private long mTxBytes;

    private final Runnable mStatusTick = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_CONNECTED) {
                sendStatus();
                mHandler.postDelayed(this, STATUS_INTERVAL_MS);
            }
        }
    };

    /** Byte count for display: "512 B", "1.5 KB", "3.2 MB", ... (units of 1024). */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char prefix = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_UUID)) {
            startSession(intent.getStringExtra(EXTRA_UUID), intent.getStringExtra(EXTRA_USERNAME),
                    intent.getStringExtra(EXTRA_PASSWORD));
        }
        return START_NOT_STICKY;
    }

    /** Replaces any running session with one for the profile. */
    private void startSession(String uuid, String username, String password) {
        mHandler.removeCallbacksAndMessages(null);
        mProfile = AppBootstrap.findProfileByUuid(uuid);
        mRxBytes = 0;
        mTxBytes = 0;
        setState(STATE_CONNECTING, null);

        final String error;
        if (mProfile == null) {
            error = "profile " + uuid + " not found";
        } else if (mProfile.serverAddress == null || mProfile.serverAddress.isEmpty()) {
            error = "profile " + mProfile.name + " has no server address";
        } else if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            error = "authentication failed: no username or password";
        } else {
            error = null;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    Log.w(TAG, error);
                    setState(STATE_DISCONNECTED, error);
                    stopSelf();
                    return;
                }
                Log.i(TAG, "connected to " + mProfile.serverAddress);
                setState(STATE_CONNECTED, null);
                mHandler.postDelayed(mStatusTick, STATUS_INTERVAL_MS);
            }
        });
    }

    /** Ends the session (if any) and stops the service. */
    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        if (mState != STATE_DISCONNECTED) {
            setState(STATE_DISCONNECTED, null);
        }
        stopSelf();
    }

    public int getConnectionState() {
        return mState;
    }

    public long getRxBytes() {
        return mRxBytes;
    }

    public long getTxBytes() {
        return mTxBytes;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mState != STATE_DISCONNECTED) {
            setState(STATE_DISCONNECTED, null);
        }
        super.onDestroy();
    }

    private void setState(int state, String error) {
        mState = state;
        mError = error;
        sendStatus();
    }

    private void sendStatus() {
        Intent status = new Intent(ACTION_VPN_STATUS);
        status.setPackage(getPackageName());
        status.putExtra(EXTRA_STATE, mState);
        status.putExtra(EXTRA_RX_BYTES, mRxBytes);
        status.putExtra(EXTRA_TX_BYTES, mTxBytes);
        if (mError != null) {
            status.putExtra(EXTRA_ERROR, mError);
        }
        sendBroadcast(status);
    }
}
