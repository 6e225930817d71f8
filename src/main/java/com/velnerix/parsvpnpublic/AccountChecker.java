package com.velnerix.parsvpnpublic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import compat.CompatHelper;
import notifications.ForegroundServiceHelper;
import notifications.NotificationChannelFactory;
import tasks.CountdownRunnable;

/**
 * Started service that counts remainingSeconds down through countdownRunnable on handler while it
 * shows a foreground notification. Binding is not supported.
 */
public class AccountChecker extends Service {

    public int remainingSeconds = 0;
    public final Handler handler = new Handler();
    public final CountdownRunnable countdownRunnable = new CountdownRunnable(13, this);

    public AccountChecker() {
        // countdown broadcast intent, built but never sent from here
        new Intent("com.velnerix.vpn.countdown_br");
    }

    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void onDestroy() {
        // Drop pending ticks so countdownRunnable cannot run against a destroyed service.
        this.handler.removeCallbacks(this.countdownRunnable);
        super.onDestroy();
    }

    public final int onStartCommand(Intent intent, int flags, int startId) {

            // While a countdown is still running, further start requests are ignored and the
            // current countdown is left untouched.
            if (this.remainingSeconds > 0) {
                return START_NOT_STICKY;
            }

            // Clear any queued tick before arming a new one, so two ticks can never be pending at
            // once.
            this.handler.removeCallbacks(this.countdownRunnable);
            if (intent == null || !intent.hasExtra("expire_sec")) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }

            // A missing value or one of 0 or less leaves remainingSeconds not above zero, so the
            // next start request replaces this one.
            this.remainingSeconds = intent.getIntExtra("expire_sec", 0);
            Log.d("marshal_AccountChecker","onStartCommand: "+this.remainingSeconds);
            // The first tick comes one second after start.
            this.handler.postDelayed(this.countdownRunnable, 1000);

            // From Android O a notification needs a channel, and it must exist before the
            // foreground notification is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel createChannel = NotificationChannelFactory.createChannel();
                ((NotificationManager) getSystemService(NotificationManager.class)).createNotificationChannel(createChannel);
            }


            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = CompatHelper.createBuilder(this);
            } else {
                //noinspection deprecation
                builder = new Notification.Builder(this);
            }

            builder.setContentText(getString(R.string.accountChecker)).setSmallIcon(R.mipmap.ic_launcher);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceHelper.startForegroundCompat(this, builder.build());
            } else {
                //noinspection deprecation
                startForeground(1234, builder.build());
            }
            return START_NOT_STICKY;

    }

}
