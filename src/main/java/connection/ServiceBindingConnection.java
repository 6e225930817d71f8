package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velnerix.parsvpnpublic.MainActivity;

/**
 * Keeps what a bindService call delivered: the service object for a local ServiceBinder, the
 * binder itself otherwise. service is null until connected and again after a disconnect.
 */
public final class ServiceBindingConnection implements ServiceConnection {
    public final MainActivity activity;
    public Object service;

    public ServiceBindingConnection() {
        this(null);
    }

    public ServiceBindingConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("parsvpn_binding", "onServiceConnected: " + name);
        if (binder instanceof ServiceBinder) {
            service = ((ServiceBinder) binder).service;
        } else {
            service = binder;
        }
        if (activity != null && binder instanceof vpncore.VpnServiceStub) {
            activity.vpnServiceStub = (vpncore.VpnServiceStub) binder;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d("parsvpn_binding", "onServiceDisconnected: " + name);
        service = null;
    }
}
