package connection;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.velnerix.parsvpnpublic.LogListenerHub;
import com.velnerix.parsvpnpublic.R;
import com.velnerix.parsvpnpublic.mapproto.MapVpnService;

/**
 * Connect timeout of the MAP service: started with each START_SERVICE and cancelled by
 * stopAllProcess. If the session is still not connected when it runs out, the host error is
 * reported and the service is torn down.
 */
public final class ConnectionTimer extends CountDownTimer {
    public final Context context;
    public final MapVpnService service;

    public ConnectionTimer(Context context, MapVpnService service) {
        super(20000L, 1000L);
        this.context = context;
        this.service = service;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Nothing left to wait for once connected.
        if (service.connected) {
            cancel();
        }
    }

    @Override
    public final void onFinish() {
        if (service.connected || service.stopped) return;
        Log.d("MarshVPN_service", "connection timeout");
        LogListenerHub.getInstance().onGlobalLog(context.getString(R.string.error_cant_connect));
        service.stopAllProcess();
    }
}
