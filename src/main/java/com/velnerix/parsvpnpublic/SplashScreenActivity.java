package com.velnerix.parsvpnpublic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.openconnect.core.OpenVpnService;

import base.BaseActivity;

import androidx.appcompat.app.AppCompatDelegate;

import callbacks.LaunchCallback;

import com.velnerix.parsvpnpublic.mapproto.MapVpnService;

import compat.CompatHelper;

import contracts.ResultCallback;

import de.blinkt.openvpn.core.OpenVPNService;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import helpers.ContextUtils;

import app.compat.MultiTypeHolder;

import v2ray.V2rayBridge;

import v2ray.V2rayStatsReceiver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.strongswan.android.logic.CharonVpnService;

/**
 * Startup screen. It restores or resets the connection state, applies locale and theme, then opens
 * the main screen or first checks the network.
 */
public class SplashScreenActivity extends BaseActivity {

    public static final int DEFAULT_INDEX = 0;

    public AppConfig appConfig;

    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // copy the bundled geo databases out of the assets
        String assetsDir = ContextUtils.getAssetsDir(this);
        // If copying fails, the error is logged and startup carries on.
        try {
            String[] assetNames = getAssets().list("");
            Objects.requireNonNull(assetNames);
            for (String assetName : assetNames) {
                if ("geosite.dat,geoip.dat".contains(assetName)) {
                    InputStream stream = getAssets().open(assetName);
                    ContextUtils.copyToFile(new File(assetsDir, assetName), stream);
                }
            }
        } catch (Exception e) {
            Log.e(ContextUtils.class.getSimpleName(), "copyAssets failed=>", e);
        }

        V2rayStatsReceiver statsReceiver = V2rayBridge.statsReceiver;
        // statsReceiver is a single shared instance, kept on the application context so that it
        // outlives this screen. It is unregistered first so it is never registered twice, and the
        // exception thrown when it was not registered is ignored.
        try {
            getApplicationContext().unregisterReceiver(statsReceiver);
        } catch (Exception ignored) { }
        // From API 33 a receiver must be registered with an export flag, which goes through the
        // helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CompatHelper.registerReceiverCompat(getApplicationContext(), statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        } else {
            getApplicationContext().registerReceiver(statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }

        ResultCallback result = new ResultCallback();
        // Result launchers must be registered before the activity is started, so this stays in
        // onCreate.
        registerForResult(new LaunchCallback(5, this), result);

        this.appConfig = AppConfig.getInstance(this);

         if (!((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnectedOrConnecting()) {
            Log.d("marshal_AppConfig", "resetData: ok");
            // With no VPN connected, all runtime preferences are cleared and the app is marked as
            // not started.
            this.appConfig.prefs.edit().clear().apply();
            this.appConfig.setStart(false);
         } else {
            boolean vpnServiceRunning = false;
            try {
                // Only the app's own VPN service classes are matched. When one is running, the app
                // is marked started with connection status 2.
                List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
                String openConnectService = OpenVpnService.class.getName();
                String openVpnService = OpenVPNService.class.getName();
                String v2rayService = V2rayVPNService.class.getName();
                String mapService = MapVpnService.class.getName();
                String charonService = CharonVpnService.class.getName();
                for (ActivityManager.RunningServiceInfo info : runningServices) {
                    String className = info.service.getClassName();
                    if (className.equals(openConnectService) || className.equals(openVpnService) || className.equals(v2rayService)
                            || className.equals(mapService) || className.equals(charonService)) {
                        vpnServiceRunning = true;
                        break;
                    }
                }
            } catch (Exception ignored) { }
            if (vpnServiceRunning) {
                this.appConfig.setStart(true);
                this.appConfig.setConnectionStatus(2);
            }
         }

            boolean languageFa = this.appConfig.configPrefs.getBoolean("locale_fa", false);
            String device_id = this.appConfig.configPrefs.getString("DEVICE_ID", "");

            // An empty DEVICE_ID marks a first launch. In that case Persian is forced off when the
            // system language is "en", otherwise the stored choice is kept.
            if (device_id.isEmpty()) {
                String defaultLanguage = getResources().getConfiguration().locale.getLanguage();
                languageFa = !defaultLanguage.equals("en") && languageFa;
                this.appConfig.configPrefs.edit().putBoolean("locale_fa",languageFa).apply();
            }

            boolean dayMode = !this.appConfig.configPrefs.getBoolean("night_mode", false);
            AppCompatDelegate.setDefaultNightMode(dayMode ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);

            this.appConfig.prefs.edit().putBoolean("language_fa", languageFa).apply();
            Utils.setLocale(this, languageFa);

            // When Utils.isRooted() returns 1, startup stops with a RuntimeException.
            if (Utils.isRooted() == 1) {
                throw new RuntimeException("working_r");
            }

            ImageView logo = findViewById(R.id.splash_logo);
            ProgressBar progress = findViewById(R.id.progressBar);
            Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_1000);
            logo.startAnimation(fadeInAnim);

            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                byte[] cert = signatures[0].toByteArray();
                String sha1Fingerprint = Utils.getFingerprint(cert);
                String ss = "/Sej0fJRrMl2D7gszhfjIKaPTUZXXSb5XOvazHUyP8XXtUUaaHPBCm7oiAc99EK/sqTY4fXapjSjVrsluun+R/04Lrdo+JmzBWS+Dt8VXBVJqfICn7FWkxWwjVNxauJ2Hgl8GV8tDm1IUH8XoD2hjQ==";
                // the comparison result is not acted upon
                Utils.decrypt(ss).equals(sha1Fingerprint);
            } catch (PackageManager.NameNotFoundException ignored) { }

            ArrayList<String> app_list = new ArrayList<>();
            try {
                // An empty or invalid "per_apps" value gives an empty list. Duplicate entries are
                // dropped.
                JSONArray excluded_apps = new JSONArray(this.appConfig.configPrefs.getString("per_apps", ""));
                for (int i = 0; i < excluded_apps.length(); i++) {
                    if (!app_list.contains(excluded_apps.get(i).toString())) {
                        app_list.add(excluded_apps.get(i).toString());
                    }
                }
            } catch (JSONException ignored) { }

            this.appConfig.setDisallowedApps(app_list);

            // onFirstLaunch runs before DEVICE_ID is saved. Saving the id is what ends the
            // first-launch state.
            if (device_id.isEmpty()){
                Utils.onFirstLaunch(this,DEFAULT_INDEX);
                device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");
                this.appConfig.configPrefs.edit().putString("DEVICE_ID", device_id).apply();
            }
            this.appConfig.prefs.edit().putString("device_id", device_id).apply();

            if (this.appConfig.isStart()) {
                // If the stored reload time has passed, the app goes back through the network
                // check instead of opening the main screen straight away.
                if (this.appConfig.getReloadTime() > 0 && Utils.getCurrentTime() > this.appConfig.getReloadTime()) {
                    checkNetworkAndLaunch(DEFAULT_INDEX);
                } else {
                    String expire_data = this.appConfig.configPrefs.getString("EXPIRE_DATE", "");
                    this.appConfig.prefs.edit().putString("expire_data", expire_data).apply();
                    String expire_data_persian = this.appConfig.configPrefs.getString("EXPIRE_DATE_PERSIAN", "");
                    this.appConfig.prefs.edit().putString("expire_data_persian", expire_data_persian).apply();
                    openMainActivity();
                }
            } else {
                // Saved credentials are copied into the runtime preferences before the launch
                // continues.
                String username = this.appConfig.configPrefs.getString("USERNAME", "");
                String password = this.appConfig.configPrefs.getString("PASSWORD", "");
                this.appConfig.prefs.edit().putString("username", username).apply();
                this.appConfig.prefs.edit().putString("password", password).apply();
                this.appConfig.prefs.edit().putString("device_id", device_id).apply();
                checkNetworkAndLaunch(DEFAULT_INDEX);
           }
    }


    /**
     * CLEAR_TOP together with finish() keeps Back from returning to the splash screen.
     */
    public final void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        finish();
    }

    /**
     * Only a connected Wi-Fi or mobile network counts as available. Any other network type leads
     * to the alert.
     */
    public final void checkNetworkAndLaunch(int i) {
        boolean isNetworkAvailable = false;
        boolean wifiConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] all = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : all) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                    wifiConnected = true;
                }
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                    isNetworkAvailable = true;
                }
            }
        } catch (Exception ignored) {
            // keeps whatever was found before the failure
        }
        if (!wifiConnected && !isNetworkAvailable) {
            isNetworkAvailable = false;
        } else {
            isNetworkAvailable = true;
        }
        if (!isNetworkAvailable) {
            new Utils().showAlert(this,findViewById(R.id.alertDialog),"error",getString(R.string.alert_head_error),getString(R.string.alert_check_internet),new MultiTypeHolder(12,this));
        } else {
            // The zero delay still defers the launch until after the current message, so it runs
            // once onCreate has returned.
            new Handler().postDelayed(new DelayedLaunchRunnable(this,i),0);
        }
    }

    /**
     * After the account data is stored: the main screen when credentials are stored, else the
     * login screen. It may be called from the request thread, so it moves to the UI thread.
     */
    public final void continueStartup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!appConfig.getUsername().isEmpty() && !appConfig.getPassword().isEmpty()) {
                    appConfig.setStart(true);
                    openMainActivity();
                } else {
                    Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    finish();
                }
            }
        });
    }

    /** Asks the account server of the given index (the retry after a failed request). */
    public final void connectTo(int index) {
        checkNetworkAndLaunch(index);
    }

    /** Starts with the stored data (LAST_DATA) when no server answered. */
    public final void proceed() {
        continueStartup();
    }

    public final void onRestart() {
        super.onRestart();
        Log.d("marshal_SplashScreenActivity", "onRestart: ok");
    }

    public final void onResume() {
        super.onResume();
        Log.d("marshal_SplashScreenActivity", "onResume: ok");
    }

    public final void onStart() {
        super.onStart();
        Log.d("marshal_SplashScreenActivity", "onStart: ok");
    }

}
