package v2raymanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import core.CoreController;
import corestate.CoreState;
import v2ray.V2rayBridge;
import v2rayconfig.V2rayConfig;

/**
 * Runs the V2Ray core for the V2Ray service and reports its state and traffic once a second with
 * the V2RAY_SERVICE_STATICS_INTENT broadcast (extras named in V2rayBridge).
 */
public final class V2rayCoreManager {

    static V2rayCoreManager instance;

    public static synchronized V2rayCoreManager getInstance() {
        if (instance == null) {
            instance = new V2rayCoreManager();
        }
        return instance;
    }

    public final CoreController controller = new CoreController();

    final Handler handler = new Handler(Looper.getMainLooper());
    Context context;
    String connectionState = V2rayBridge.STATE_DISCONNECTED;
    String outboundTag = "proxy";
    long startedAt;
    long uploaded;
    long downloaded;

    /**
     * Starts the core with config for the given service, first stopping a core that still runs.
     * Returns false when the core did not start; the reason is in the log.
     */
    public boolean startCore(Service service, V2rayConfig config) {
        context = service.getApplicationContext();
        // A core that still runs is replaced: it is stopped without reporting a disconnect, as
        // the state goes straight on to CONNECTING.
        stopPoint();
        controller.service = service;
        connectionState = V2rayBridge.STATE_CONNECTING;
        sendStatics(0, 0);

        try {
            JSONArray outbounds = new JSONObject(config.configJson).optJSONArray("outbounds");
            if (outbounds != null && outbounds.length() > 0) {
                outboundTag = outbounds.getJSONObject(0).optString("tag", "proxy");
            }
            controller.point.setConfigureFileContent(config.configJson);
            controller.point.setDomainName(config.serverAddress + ":" + config.serverPort);
            controller.point.runLoop(false);
        } catch (Exception e) {
            Log.e(V2rayCoreManager.class.getSimpleName(), "startCore failed => ", e);
            controller.state = CoreState.STOPPED;
            controller.service = null;
            connectionState = V2rayBridge.STATE_DISCONNECTED;
            sendStatics(0, 0);
            return false;
        }

        connectionState = V2rayBridge.STATE_CONNECTED;
        startedAt = SystemClock.elapsedRealtime();
        uploaded = 0;
        downloaded = 0;
        sendStatics(0, 0);
        handler.removeCallbacks(statics);
        handler.postDelayed(statics, 1000);
        return true;
    }

    /** Stops the core and reports the disconnect; the core's shutdown callback stops the service. */
    public void stopCore() {
        stopPoint();
        connectionState = V2rayBridge.STATE_DISCONNECTED;
        sendStatics(0, 0);
    }

    void stopPoint() {
        handler.removeCallbacks(statics);
        try {
            if (controller.point.getIsRunning()) {
                controller.point.stopLoop();
            }
        } catch (Exception e) {
            Log.e(V2rayCoreManager.class.getSimpleName(), "stopCore failed => ", e);
        }
        if (controller.state == CoreState.RUNNING) {
            controller.state = CoreState.STOPPED;
        }
    }

    final Runnable statics = new Runnable() {
        @Override
        public void run() {
            if (controller.state != CoreState.RUNNING) {
                return;
            }
            long up = controller.point.queryStats(outboundTag, "uplink");
            long down = controller.point.queryStats(outboundTag, "downlink");
            uploaded += up;
            downloaded += down;
            sendStatics(up, down);
            handler.postDelayed(this, 1000);
        }
    };

    void sendStatics(long uploadSpeed, long downloadSpeed) {
        if (context == null) {
            return;
        }
        long seconds = connectionState.equals(V2rayBridge.STATE_CONNECTED) ? (SystemClock.elapsedRealtime() - startedAt) / 1000 : 0;
        Intent intent = new Intent(V2rayBridge.STATICS_INTENT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(V2rayBridge.EXTRA_STATE, connectionState);
        intent.putExtra(V2rayBridge.EXTRA_DURATION, String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
        // Traffic goes only with CONNECTED: a session that is starting or over has none to report.
        if (connectionState.equals(V2rayBridge.STATE_CONNECTED)) {
            intent.putExtra(V2rayBridge.EXTRA_UPLOAD_SPEED, uploadSpeed);
            intent.putExtra(V2rayBridge.EXTRA_DOWNLOAD_SPEED, downloadSpeed);
            intent.putExtra(V2rayBridge.EXTRA_UPLOAD_TRAFFIC, uploaded);
            intent.putExtra(V2rayBridge.EXTRA_DOWNLOAD_TRAFFIC, downloaded);
        }
        context.sendBroadcast(intent);
    }
}
