package com.velnerix.parsvpnpublic;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import base.AppRestrictionsReceiver;

import base.ProfileUpdateCallback;

import compat.AppBootstrap;

import tasks.CrashReportSender;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;
import org.strongswan.android.logic.ManagedTrustedCertificateManager;
import org.strongswan.android.logic.ManagedUserCertificateManager;

/**
 * Application entry point. It builds the managed VPN configuration objects, reports uncaught
 * crashes, and follows the app lifecycle to track restriction changes.
 */
public class MyVPNApplication extends Application implements Thread.UncaughtExceptionHandler, DefaultLifecycleObserver {

    public static final Object lock = new Object();
    public static MyVPNApplication instance;
    // cleared by the crash report sender once the report has been handled
    public static boolean crashHandlingPending = true;
    public static Context appContext;

    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public final Handler mainHandler = AppBootstrap.createMainHandler(Looper.getMainLooper());
    public ManagedConfigurationService configService;
    public ManagedTrustedCertificateManager trustedCertManager;
    public ManagedUserCertificateManager userCertManager;
    public DatabaseHelper dbHelper;
    public String deviceId = "";
    public final AppRestrictionsReceiver restrictionsReceiver = new AppRestrictionsReceiver(2, this);

    public final void refreshManagedData() {
        // The current profile names are copied before the reload, so the callback can compare them
        // with the profiles that exist afterwards.
        HashSet<String> existingProfiles = new HashSet<>(this.configService.getManagedProfiles().keySet());
        this.configService.loadConfiguration();
        this.configService.updateSettings();
        this.userCertManager.update();
        this.trustedCertManager.update(new ProfileUpdateCallback(this, 6, existingProfiles));
    }

    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Builds a crash report and sends it on its own thread. It then blocks the crashing thread
     * until the sender clears crashHandlingPending, and finally chains to the previous handler or
     * exits with status 1.
     */
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            HashMap<String, String> crashData = new HashMap<>();
            String deviceModel = android.os.Build.MODEL;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String osVersion = android.os.Build.VERSION.RELEASE;

            java.io.StringWriter crashTrace = new java.io.StringWriter();
            throwable.printStackTrace(new PrintWriter(crashTrace));
            String stackTrace = crashTrace.toString();

            String networkInfo = String.format("network: %s", Utils.getNetworkType(this));
            AppConfig appConfig = AppConfig.getInstance(getApplicationContext());
            String appUsername = appConfig.getUsername();
            // Falls back to the username stored in the "app_config" preferences. A failure there
            // leaves the value from AppConfig in place.
            if (appUsername == null || appUsername.isEmpty()) {
                try {
                    appUsername = getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("USERNAME", "");
                } catch (Exception ignored) {}
            }

            crashData.put("deviceId", deviceId);
            // The id is a hash of the stack trace, so identical traces get identical ids.
            crashData.put("crashId", Utils.computeHash(stackTrace));
            crashData.put("deviceModel", deviceModel);
            crashData.put("deviceManufacturer", deviceManufacturer);
            crashData.put("osVersion", osVersion);
            crashData.put("appVersion", AppConfig.appVersion);
            crashData.put("appUsername", appUsername);
            crashData.put("extraInfo", networkInfo);
            crashData.put("appId", AppConfig.configChecksum);
            crashData.put("stackTrace", stackTrace);

            Log.d("marshal_CrashReportingService", "uncaughtException: " + crashData.toString());
            new Thread(new CrashReportSender(16, crashData)).start();
        } catch (Exception e) {
            Log.e("marshal_CrashReportingService", "Failed to report error", e);
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
            // No sender was started, so nothing would clear crashHandlingPending below.
            return;
        }
        
        synchronized (lock) {
            // The flag is checked again after every wake-up, so a spurious or interrupted wake
            // does not end the wait early.
            while (crashHandlingPending) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {}
            }
        }
        
        Log.d("marshal_CrashReportingService", "uncaughtException: done !");

        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, throwable);
        } else {
            System.exit(1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        instance = this;

        this.dbHelper = new DatabaseHelper(appContext);
        this.configService = new ManagedConfigurationService(appContext);
        // The trusted certificate manager shares the four-thread executor and posts results
        // through mainHandler.
        this.trustedCertManager = new ManagedTrustedCertificateManager(appContext, this.executor, this.mainHandler, this.configService, this.dbHelper);
        this.userCertManager = new ManagedUserCertificateManager(appContext, this.configService, this.dbHelper);

        this.deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");

        // The previous handler must be captured before this one replaces it, so that crashes can
        // still be passed on to it.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(this));

        try {
            // If any of these libraries fails to load, the rest are not loaded and
            // AppBootstrap.initialize is skipped. Only a toast is shown.
            System.loadLibrary("openconnect");
            System.loadLibrary("stoken");
            System.loadLibrary("androidbridge");
            AppBootstrap.initialize(getApplicationContext());
        } catch (UnsatisfiedLinkError e) {
            Toast.makeText(this, "Your Device Not Supported!", Toast.LENGTH_LONG).show();
        }

    }

    public void onPause(LifecycleOwner owner) {
        // This assumes onResume registered the receiver. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(this.restrictionsReceiver);
    }

    public void onResume(LifecycleOwner owner) {
        // Managed data is reloaded on every resume, before listening resumes for further
        // restriction changes.
        refreshManagedData();
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        registerReceiver(this.restrictionsReceiver, filter);
    }

}
