package vpncore;

import android.os.Binder;
import android.os.RemoteException;

/**
 * The binder the OpenVPN service returns when bound with action "de.blinkt.openvpn.START_SERVICE".
 * The bound client casts the IBinder it gets to this class.
 */
public abstract class VpnServiceStub extends Binder {

    /**
     * false stops the running connection; true starts the last profile again. Returns whether the
     * engine acted on it.
     */
    public abstract boolean setActive(boolean active) throws RemoteException;
}
