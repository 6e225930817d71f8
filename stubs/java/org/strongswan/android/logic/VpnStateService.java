// Stand-in for strongSwan's org.strongswan.android.logic.VpnStateService (strongSwan VPN client for
// Android, served by no registry here): the bound service that starts and stops IKEv2 connections
// and tells its listeners about the connection state. The IKEv2 engine is a device here: connect
// checks the stored profile, starts CharonVpnService and goes CONNECTING then CONNECTED, disconnect
// goes DISCONNECTING then DISABLED; no tunnel is opened. Only the members the app calls.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class VpnStateService extends Service {
    private static final String TAG = "VpnStateService";

    public static final String KEY_UUID = "_uuid";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";
    public static final String KEY_PROFILE_NAME = "PROFILE_NAME";

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        LOOKUP_FAILED,
        PASSWORD_MISSING,
        GENERIC_ERROR,
    }

    /** Told on the main thread each time the state or the error changes. */
    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final HashSet<VpnStateListener> mListeners = new HashSet<>();
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;
    private Bundle mProfileInfo;
    /** Counts connect/disconnect calls, so a step posted for an older call is dropped. */
    private int mGeneration;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    /**
     * Starts the connection described by profileInfo (_uuid of a stored profile, username,
     * password, REQUIRES_PASSWORD, PROFILE_NAME). fromScratch clears the last error.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        mProfileInfo = profileInfo;
        final int generation = ++mGeneration;
        if (fromScratch) {
            mError = ErrorState.NO_ERROR;
        }

        final ErrorState error = checkProfile(profileInfo);

        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtras(profileInfo);
        startService(intent);

        setState(State.CONNECTING, ErrorState.NO_ERROR);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                if (error == ErrorState.NO_ERROR) {
                    setState(State.CONNECTED, ErrorState.NO_ERROR);
                } else {
                    Log.w(TAG, "connect " + mProfileInfo.getString(KEY_PROFILE_NAME) + " failed: " + error);
                    stopCharon();
                    setState(State.DISABLED, error);
                }
            }
        });
    }

    /** Closes the current connection. */
    public void disconnect() {
        final int generation = ++mGeneration;
        stopCharon();
        setState(State.DISCONNECTING, mError);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration) {
                    setState(State.DISABLED, mError);
                }
            }
        });
    }

    /** What the engine would find wrong with the stored profile and the credentials given. */
    private ErrorState checkProfile(Bundle profileInfo) {
        VpnProfile profile = null;
        String uuid = profileInfo.getString(KEY_UUID);
        if (uuid != null) {
            VpnProfileSource source = new VpnProfileSource(this);
            source.open();
            try {
                profile = source.getVpnProfile(UUID.fromString(uuid));
            } catch (IllegalArgumentException e) {
                profile = null;
            } finally {
                source.close();
            }
        }
        if (profile == null) {
            return ErrorState.GENERIC_ERROR;
        }
        if (profile.getGateway() == null || profile.getGateway().isEmpty()) {
            return ErrorState.LOOKUP_FAILED;
        }
        if (profileInfo.getBoolean(KEY_REQUIRES_PASSWORD)) {
            String username = profileInfo.getString(KEY_USERNAME);
            String password = profileInfo.getString(KEY_PASSWORD);
            if (password == null || password.isEmpty()) {
                return ErrorState.PASSWORD_MISSING;
            }
            if (username == null || username.isEmpty()) {
                return ErrorState.AUTH_FAILED;
            }
        }
        return ErrorState.NO_ERROR;
    }

    private void stopCharon() {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.setAction(CharonVpnService.DISCONNECT_ACTION);
        startService(intent);
    }

    private void setState(State state, ErrorState error) {
        mState = state;
        mError = error;
        for (VpnStateListener listener : new ArrayList<>(mListeners)) {
            listener.stateChanged();
        }
    }
}
