package base;

import android.content.Intent;
import android.util.Log;

import com.velnerix.parsvpnpublic.MyVPNApplication;

import java.util.HashSet;

/**
 * Callback run once the managed certificates are updated; kind selects the role: 6 tells the app
 * which managed VPN profiles may have changed, i.e. those that existed before the reload of a
 * MyVPNApplication target plus those that exist after it.
 */
public final class ProfileUpdateCallback implements Runnable {
    public static final String VPN_PROFILES_CHANGED = "org.strongswan.android.VPN_PROFILES_CHANGED";
    public static final String VPN_PROFILES_MULTIPLE = "org.strongswan.android.VPN_PROFILES_MULTIPLE";

    public final Object target;
    public final int kind;
    public final HashSet<String> profiles;

    public ProfileUpdateCallback(Object target, int kind, HashSet<String> profiles) {
        this.target = target;
        this.kind = kind;
        this.profiles = profiles;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6:
                MyVPNApplication app = (MyVPNApplication) target;
                profiles.addAll(app.configService.getManagedProfiles().keySet());
                Log.d("marshal_MyVPNApplication", "managed profiles changed: " + profiles);
                Intent intent = new Intent(VPN_PROFILES_CHANGED);
                intent.setPackage(app.getPackageName());
                intent.putExtra(VPN_PROFILES_MULTIPLE, profiles.toArray(new String[0]));
                app.sendBroadcast(intent);
                break;
        }
    }
}
