package v2ray;

import android.content.Context;
import android.content.Intent;

import dev.dev7.lib.v2ray.services.V2rayVPNService;
import v2raycore.V2rayCore;

/**
 * Starts and stops the V2Ray service, and names the broadcast it reports with.
 */
public final class V2rayBridge {

    /** Sent about once a second while the core runs, and on every state change. */
    public static final String STATICS_INTENT = "V2RAY_SERVICE_STATICS_INTENT";
    /** String: STATE_CONNECTING, STATE_CONNECTED or STATE_DISCONNECTED. */
    public static final String EXTRA_STATE = "STATE";
    /** String "HH:MM:SS" since the core connected. */
    public static final String EXTRA_DURATION = "DURATION";
    /** long: bytes in the last second. The four traffic extras come only with STATE_CONNECTED. */
    public static final String EXTRA_UPLOAD_SPEED = "UPLOAD_SPEED";
    public static final String EXTRA_DOWNLOAD_SPEED = "DOWNLOAD_SPEED";
    /** long: bytes since the core connected. */
    public static final String EXTRA_UPLOAD_TRAFFIC = "UPLOAD_TRAFFIC";
    public static final String EXTRA_DOWNLOAD_TRAFFIC = "DOWNLOAD_TRAFFIC";

    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_DISCONNECTED = "DISCONNECTED";

    public static final V2rayStatsReceiver statsReceiver = new V2rayStatsReceiver();

    /** The last state statsReceiver got. */
    public static String connectionState = STATE_DISCONNECTED;

    /** Starts the V2Ray service with V2rayCore.config. */
    public static void start(Context context) {
        Intent intent = new Intent(context, V2rayVPNService.class);
        intent.putExtra(V2rayVPNService.EXTRA_COMMAND, V2rayVPNService.COMMAND_START);
        intent.putExtra(V2rayVPNService.EXTRA_CONFIG, V2rayCore.config);
        context.startService(intent);
    }

    /** Tells the running V2Ray service, if any, to stop its core. */
    public static void stop(Context context) {
        Intent intent = new Intent(V2rayVPNService.COMMAND_INTENT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(V2rayVPNService.EXTRA_COMMAND, V2rayVPNService.COMMAND_STOP);
        context.sendBroadcast(intent);
    }
}
