package vpncore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNService;
import model.IpsecProfile;

/**
 * Makes OpenVPN profiles and starts and stops the OpenVPN service with them. One instance per
 * process; callers make it with initialize while holding the IpsecClient class lock.
 */
public final class IpsecClient {

    public static IpsecClient instance;

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new IpsecClient();
        }
    }

    /** Makes a new, empty profile under this name, with a fresh uuid. */
    public IpsecProfile createProfile(String name) {
        return new IpsecProfile(name);
    }

    /**
     * Hands the profile to the OpenVPN service, which replaces any running connection with it. A
     * profile without a server starts nothing, and the service reports it is not connected.
     */
    public void connect(Context context, IpsecProfile profile) {
        Log.d(IpsecClient.class.getSimpleName(), "connect: " + profile.name);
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
        Log.d(IpsecClient.class.getSimpleName(), "close");
        Intent intent = new Intent(OpenVPNService.DISCONNECT_VPN);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
