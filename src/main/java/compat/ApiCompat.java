package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/**
 * Calls that exist only from Android 10 (Q); callers check the API level first.
 */
public final class ApiCompat {

    // The tunnel is not treated as a metered network.
    public static void configureBuilder(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    // Same notification id as the pre-Q path; the type comes from the manifest declaration.
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(1234, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
