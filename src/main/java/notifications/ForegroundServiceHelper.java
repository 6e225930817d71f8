package notifications;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Foreground start that exists only from Android 10 (Q); callers check the API level first.
 */
public final class ForegroundServiceHelper {

    // Same notification id as the pre-Q path; the type comes from the manifest declaration.
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(1234, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
