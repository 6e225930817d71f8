package com.velnerix.parsvpnpublic;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Once connected, logs every active notification from all packages.
 */
public class MyNotificationListener extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        // getActiveNotifications can only be called after the listener is connected, which is why
        // this runs here.
        StatusBarNotification[] activeNotifications = getActiveNotifications();
        Log.d("NotifDebug", "Active notifications count: " + activeNotifications.length);

        for (StatusBarNotification sbn : activeNotifications) {
            String packageName = sbn.getPackageName();

            Log.d("NotifDebug", "ID: " + sbn.getId()
                    + ", Package: " + packageName
                    + ", Title: " + sbn.getNotification().extras.getString(Notification.EXTRA_TITLE, "")
                    + ", Text: " + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        }
    }

}
