package vpncore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNService;
import model.OpenVpnProfile;

/**
 * Makes OpenVPN profiles and starts and stops the OpenVPN service with them. One instance per
 * process; callers make it with initialize while holding the OpenVpnClient class lock.
 */
public final class OpenVpnClient {

    public static OpenVpnClient instance;

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new OpenVpnClient();
        }
    }

    /** Makes a new, empty profile under this name, with a fresh uuid. */
    public OpenVpnProfile createProfile(String name) {
        return new OpenVpnProfile(name);
    }

    /**
     * Hands the profile to the OpenVPN service, which replaces any running connection with it. A
     * profile without a server starts nothing, and the service reports it is not connected.
     */
    public void connect(Context context, OpenVpnProfile profile) {
        Log.d(OpenVpnClient.class.getSimpleName(), "connect: " + profile.name);
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_VPN);
        intent.putExtra(OpenVPNService.EXTRA_NAME, profile.name);
        intent.putExtra(OpenVPNService.EXTRA_UUID, profile.uuid);
        intent.putExtra(OpenVPNService.EXTRA_CONFIG, profile.config);
        intent.putExtra(OpenVPNService.EXTRA_USERNAME, profile.username);
        intent.putExtra(OpenVPNService.EXTRA_PASSWORD, profile.password);
        context.startService(intent);
    }

    /** Tells the running OpenVPN service, if any, to close its connection. */
    public static void close(Context context) {
        Log.d(OpenVpnClient.class.getSimpleName(), "close");
        Intent intent = new Intent(OpenVPNService.DISCONNECT_VPN);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
