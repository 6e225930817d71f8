/*
 * Runs the main screen of a multi-protocol VPN client. It shows the power button, the service and
 * server rows, the traffic totals and the drawer settings, and it starts or stops the engine
 * picked by the stored current service key (s_1, s_2, s_5, s_6 or s_7). onCreate builds the views
 * once. onResume rebinds the engine services, registers two broadcast receivers and the state
 * listeners, and shows the account and global-message dialogs; onPause undoes those registrations,
 * flushes traffic and deletes temporary files. connectVpn checks permissions, switches the UI to
 * its connecting look and hands off to one start method per service, while stopVpn reverses this
 * and, unless a reconnect is running, resets the UI and the clock. Traffic counts go from
 * onTraffic into pendingDownload and pendingUpload, and flushTrafficCounters adds them to the
 * stored TRAFFIC_DOWN and TRAFFIC_UP totals.
 */
package com.velnerix.parsvpnpublic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.GridTouchListener;
import androidx.drawerlayout.widget.DrawerLayout;

import adapters.AppIconAdapter;
import app.openconnect.core.OpenVpnService;
import base.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;
import callback.ResultCallback;

import com.google.android.material.navigation.NavigationView;
import com.velnerix.parsvpnpublic.CustomView.CustomBoxView;
import com.velnerix.parsvpnpublic.CustomView.GlowingEffectView;
import com.velnerix.parsvpnpublic.CustomView.LoadingSpinnerView;
import com.velnerix.parsvpnpublic.CustomView.StartBtnView;
import com.velnerix.parsvpnpublic.mapproto.MapVpnService;

import notifications.NotificationChannelFactory;
import compat.AppBootstrap;
import connection.ServiceBindingConnection;
import contract.StartForResultContract;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import model.OpenVpnProfile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;
import permissions.PermissionCompat;
import profiles.ProfileRecord;
import result.ResultLauncher;
import tasks.DeferredTask;
import v2ray.V2rayBridge;
import v2rayconfig.V2rayConfig;
import v2raycore.V2rayCore;
import v2raymanager.V2rayCoreManager;
import vpncore.OpenVpnClient;
import vpncore.StateListener;
import vpncore.StateLevel;
import vpncore.ServiceRegistry;
import vpncore.TrafficCallback;
import vpncore.VpnServiceStub;

/**
 * Implements four listener interfaces so that the traffic, engine-state, activity and strongSwan
 * state sources can all call back into this one instance. onResume adds it to LogListenerHub and
 * ServiceRegistry, and onPause takes it out of both again.
 */
public class MainActivity extends BaseActivity implements TrafficCallback, StateListener, ActivityListener, VpnStateService.VpnStateListener {

    // region Class Fields
    public String current_service;
    public String elapsedTimeText;

    /**
     * Zero is the default for most int and long preference reads in this class. An absent key
     * therefore reads as 0, which the reminder, message and clock checks treat as never set.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * The shared settings singleton, fetched in onCreate before any early return. Every later
     * lifecycle method and helper reads it, so it must be set before anything else here runs.
     */
    public AppConfig appConfig;

    public TextView serviceName;
    public TextView serverTitle;
    public TextView connectionTime;
    public TextView powerStatus;
    public TextView downloadTraffic;
    public TextView uploadTraffic;

    /**
     * Stopwatch state. updateElapsedTime fills hours, minutes and seconds from the stored start
     * time, and startConnectionTimer starts a StopwatchTimer. onResume and stopVpn zero the
     * fields, and onPause cancels and drops the timer.
     */
    public CountDownTimer connectionTimer;
    public int seconds;
    public int minutes;
    public int hours;

    public ImageView serverImage;
    public ImageView serviceImage;

    public StartBtnView startButton;
    public LoadingSpinnerView loadingSpinner;
    public CustomBoxView statusBox;

    public GlowingEffectView glowEffect;

    /**
     * Created only in syncAppConfig and set to null in onPause. onResume calls syncAppConfig
     * before it posts to this handler, so the handler exists again by then.
     */
    public Handler handler;

    /**
     * Created in onResume or on demand in startOpenConnectService. The s_2 branch of stopVpn and
     * onPause close it and clear it.
     */
    public OpenConnectHelper openConnectHelper = null;
    /**
     * Bytes counted by the engine since the last flush, held as decimal strings. onTraffic writes
     * them, and flushTrafficCounters adds them to the stored totals and sets them back to "0".
     */
    public String pendingDownload = "0";
    public String pendingUpload = "0";
    /**
     * The part of this session's totals that is already in TRAFFIC_DOWN and TRAFFIC_UP.
     */
    public long flushedDownload = 0;
    public long flushedUpload = 0;

    public Boolean connectedLookShown = Boolean.FALSE;

    /**
     * Seconds from Utils.currentTimeSeconds at the last onResume. It stays zero until the first
     * resume, so that first resume skips the clock-rollback check.
     */
    public long lastResumeTime = 0L;

    /**
     * Bound once in onResume with the OpenVPN start action and unbound only in onDestroy, so it
     * lasts across pause and resume. The null check in onResume stops a second bind.
     */
    public ServiceBindingConnection openVpnConnection;

    /**
     * Bound in onResume and unbound and cleared in onPause, so it is bound again on every resume.
     * stopVpn reaches the running MapVpnService through its service field.
     */
    public ServiceBindingConnection mapConnection;

    public DrawerLayout drawerLayout;

    /**
     * These are used only by the s_1 branch of stopVpn. That branch closes the client and, when a
     * stub is held, deactivates it and builds a fresh client and profile.
     */
    public OpenVpnClient openVpnClient;
    public OpenVpnProfile openVpnProfile;
    public VpnServiceStub vpnServiceStub;

    /**
     * The strongSwan state service. startIkev2Service, the s_7 branch of stopVpn, stateChanged and
     * handleConnectedState use it, and startIkev2Service does not connect while it is still null.
     */
    public VpnStateService vpnStateService;
    /**
     * A new instance is made on every onResume and bound at the end of it. onPause unbinds it and
     * sets it to null.
     */
    public VpnServiceConnection vpnStateConnection;

    /**
     * statsReceiver listens for V2RAY_SERVICE_STATICS_INTENT and broadcastReceiver for
     * parsvpn_broadcast. Each is created in onResume when null and registered there, then
     * unregistered and set to null in onPause, so no registration outlives a pause.
     */
    public MainReceiver statsReceiver;
    public MainReceiver broadcastReceiver;

    /**
     * The strongSwan profile database. startIkev2Service opens it, and onPause or the next
     * startIkev2Service call closes it.
     */
    public VpnProfileSource profileSource;

    /**
     * Shows the icons that loadAppIcons builds from the disallowed-apps list; it is hidden when
     * per-app mode is off.
     */
    public GridView appGrid;

    /**
     * Launches the system VPN consent screen for requestVpnPermission. Its result goes to
     * ResultCallback with index 4.
     */
    public final ResultLauncher vpnPermissionLauncher;
    // endregion

    public MainActivity() {
        // The launcher is made in the constructor so that the final field is set while the
        // instance is built, before any lifecycle method runs.
        StartForResultContract resultContract = new StartForResultContract();
        vpnPermissionLauncher = registerForResult(new ResultCallback(4, this), resultContract);
    }

    // region UI Helpers
    public static String padTime(MainActivity activity, int time) {
        // Pads one clock field to two digits: 7 gives "07" and 12 gives "12". The activity
        // argument is not read.
        return time < 10 ? "0" + time : String.valueOf(time);
    }

    public static void updateColorState(String col) {
        if (!col.equals("red")) {
            col.equals("green");
        }
    }

    @Override
    public final void onBackPressed() {
        // Back closes an open drawer first. While connected it moves the task to the background
        // instead of finishing, so the activity and its bindings stay alive. Otherwise the default
        // back handling finishes the screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true);
            return;
        }

        if (appConfig.isConnected()) {
            moveTaskToBack(true);
            return;
        }

        super.onBackPressed();
    }
    // endregion

    // region Activity Lifecycle
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("parsvpn_mainACtivity", "onCreate: calling");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int h = metrics.heightPixels;
        // Screens up to 1821 px tall get the compact layout
        if (h <= 1821) {
            setContentView(R.layout.activity_small_main);
        } else {
            setContentView(R.layout.activity_main);
        }

        appConfig = AppConfig.getInstance(this);

        // Nothing below can connect without stored credentials. The splash screen is started in a
        // new, cleared task and the whole affinity finishes, and the return keeps the view setup
        // from running.
        if (appConfig.getUsername().isEmpty() ||
                appConfig.getPassword().isEmpty()) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
            return;
        }

        try {
            Intent intent = new Intent();
            String packageName = getPackageName();

            // The batteryState flag is written before the settings screen opens, so the exemption
            // prompt is not shown again while that flag stays true, even if the user declines. Any
            // failure in this block is ignored.
            if (!AppConfig.getInstance(this).userPrefs.getBoolean("batteryState", false)) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    AppConfig.getInstance(this).userPrefs.edit().putBoolean("batteryState", true).apply();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            }
        } catch (Exception x) {
        }

        // Night mode is applied on every create from the userPrefs night_mode key, the same key
        // the drawer night switch reads.
        if (appConfig.userPrefs.getBoolean("night_mode", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // syncAppConfig runs before restoreLastServices reads the current service, so a null or
        // unavailable service key has already been replaced.
        syncAppConfig();

        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);

        final Menu menu = navigationView.getMenu();

        // The per-app, switch and social rows are action views of drawer menu items, so their
        // children are looked up inside each item view and not in the activity layout.
        RelativeLayout perAppLayout = (RelativeLayout) menu.findItem(R.id.perpapp_menu).getActionView();
        RelativeLayout switchLayout = (RelativeLayout) menu.findItem(R.id.switch_menu).getActionView();
        RelativeLayout socialLayout = (RelativeLayout) menu.findItem(R.id.social_menu).getActionView();

        Button appBtn = perAppLayout.findViewById(R.id.choose_app);
        SwitchCompat swAuto = switchLayout.findViewById(R.id.switch_auto_connect);
        SwitchCompat swKill = switchLayout.findViewById(R.id.switch_kill_switch);
        SwitchCompat langSwitch = switchLayout.findViewById(R.id.switch_change_lang);
        SwitchCompat nightSwitch = switchLayout.findViewById(R.id.switch_nightmode);

        RelativeLayout instCon = socialLayout.findViewById(R.id.instagram_holder);
        RelativeLayout telCon = socialLayout.findViewById(R.id.telegram_holder);
        RelativeLayout youtubeCon = socialLayout.findViewById(R.id.youtube_holder);
        RelativeLayout websiteHolder = socialLayout.findViewById(R.id.website_holder);

        // The last argument picks which link each holder opens, 0 to 3 in the order the holders
        // are listed.
        instCon.setOnClickListener(new SocialLinkListener(this, this, 0));
        telCon.setOnClickListener(new SocialLinkListener(this, this, 1));
        youtubeCon.setOnClickListener(new SocialLinkListener(this, this, 2));
        websiteHolder.setOnClickListener(new SocialLinkListener(this, this, 3));

        // The drawer switches show the config_ copies that syncAppConfig has just written from the
        // user keys.
        swAuto.setChecked(appConfig.configPrefs.getBoolean("config_auto_connect", true));
        swKill.setChecked(appConfig.configPrefs.getBoolean("config_kill_switch", false));
        langSwitch.setChecked(appConfig.isLanguageFa());
        nightSwitch.setChecked(appConfig.userPrefs.getBoolean("night_mode", false));

        // Each SettingsCheckListener gets its own index: 0 for night mode, 1 for language, 2 for
        // auto-connect and 3 for the kill switch.
        nightSwitch.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));
        langSwitch.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        swAuto.setOnCheckedChangeListener(new SettingsCheckListener(this, 2));
        swKill.setOnCheckedChangeListener(new SettingsCheckListener(this, 3));
        appBtn.setOnClickListener(new MainClickListener(this, 5));

        SwitchCompat switchPerapp = perAppLayout.findViewById(R.id.perapp_switch);
        appGrid = perAppLayout.findViewById(R.id.gridView);

        appGrid.setOnTouchListener(new GridTouchListener(1, this));

        switchPerapp.setChecked(appConfig.isConfigPerApp());

        // When per-app mode is off only the grid is hidden; appBtn keeps the visibility it has in
        // the layout.
        if (!appConfig.isConfigPerApp()) {
            appGrid.setVisibility(View.GONE);
        } else {
            appBtn.setVisibility(View.VISIBLE);
            appGrid.setVisibility(View.VISIBLE);
        }

        switchPerapp.setOnCheckedChangeListener(new PerAppSwitchListener(this, appBtn));

        // The icons load during create, so the grid matches the stored disallowed list from the
        // first draw.
        loadAppIcons();

        Button logoutBtn = navigationView.findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(new MainClickListener(this, 0));

        ImageView drawerToggle = findViewById(R.id.drawerOpenMenu);
        drawerToggle.setOnClickListener(new MainClickListener(this, 1));

        final LinearLayout serviceLayout = findViewById(R.id.choose_service_row);
        serviceLayout.setOnClickListener(new MainClickListener(this, 2));

        final LinearLayout serverLayout = findViewById(R.id.choose_server_row);
        serverLayout.setOnClickListener(new MainClickListener(this, 3));

        serviceImage = findViewById(R.id.service_img);
        serverImage = findViewById(R.id.server_img);

        serviceName = findViewById(R.id.service_name);
        serverTitle = findViewById(R.id.server_title);

        connectionTime = findViewById(R.id.connectionTime);
        powerStatus = findViewById(R.id.powerBtnStatus);

        updateColorState("red");

        downloadTraffic = findViewById(R.id.downloadTraffic);
        uploadTraffic = findViewById(R.id.uploadTraffic);

        View navMenuHeader = navigationView.getHeaderView(0);
        TextView profile_username_txt = navMenuHeader.findViewById(R.id.profile_username);
        TextView profile_expiredate_txt = navMenuHeader.findViewById(R.id.profile_expire_date);
        TextView profile_expireday_txt = navMenuHeader.findViewById(R.id.profile_days_remaining);

        profile_username_txt.setText(appConfig.getUsername());
        // expire_data_persian is shown as stored. expire_data goes through Utils.getRemainingDays
        // with false here, and onResume calls it again with true and parses that result as a whole
        // day count.
        profile_expiredate_txt.setText(getString(R.string.expireDate, appConfig.configPrefs.getString("expire_data_persian", "Unknown")));

        profile_expireday_txt.setText(Utils.getRemainingDays(this,
                appConfig.configPrefs.getString("expire_data", "Unknown"),
                Boolean.FALSE
        ));

        // TRAFFIC_DOWN and TRAFFIC_UP hold byte totals as decimal strings. They are parsed to long
        // and formatted with humanReadableByteCount, as stopVpn also does after a disconnect.
        downloadTraffic.setText(OpenVpnService.humanReadableByteCount(
                Long.parseLong(appConfig.userPrefs.getString("TRAFFIC_DOWN", "0"))
        ));

        uploadTraffic.setText(OpenVpnService.humanReadableByteCount(
                Long.parseLong(appConfig.userPrefs.getString("TRAFFIC_UP", "0"))
        ));

        // The service and server rows are filled from the stored last choices before the power
        // button is wired.
        restoreLastServices();

        startButton = findViewById(R.id.powerOnOff);
        loadingSpinner = findViewById(R.id.spinner);

        // The box, glow, button and spinner start in the same disconnected look that onResume and
        // stopVpn set.
        statusBox = findViewById(R.id.customviewHolder);
        statusBox.backgroundColor = getString(R.string.box_background);

        glowEffect = findViewById(R.id.neonGlow);
        glowEffect.setShadow("red");

        startButton.setColors(getResources().getColor(R.color.start_btn_disconnected));

        loadingSpinner.animator.cancel();

        startButton.setOnClickListener(new MainClickListener(this, 4));

        // The flag is set true here and in onResume and false in onPause. handleConnectedState
        // starts the timer only while it is true.
        appConfig.setUserInMain(true);
    }

    @Override
    public final void onRestart() {
        Log.d("parsvpn_mainACtivity", "onRestart: calling");
        super.onRestart();
    }

    @Override
    public final void onStart() {
        Log.d("parsvpn_mainACtivity", "onStart: calling");
        super.onStart();
        syncAppConfig();
    }

    @Override
    public final void onResume() {
        Log.d("parsvpn_mainACtivity", "onResume: calling");
        super.onResume();

        // Each resume starts in the disconnected look with the clock at zero. The connected look
        // returns only when handleConnectedState runs and finds connectedLookShown false.
        connectedLookShown = Boolean.FALSE;

        appConfig.setUserInMain(true);
        connectionTime.setText("00:00:00");
        powerStatus.setText(getString(R.string.btn_status_value_diss));

        glowEffect.setShadow("red");

        startButton.setColors(getResources().getColor(R.color.start_btn_disconnected));
        loadingSpinner.setColors(getResources().getColor(R.color.start_btn_disconnected));
        loadingSpinner.animator.cancel();

        statusBox.setStatusColor(getResources().getColor(R.color.start_btn_disconnected));

        powerStatus.setTextColor(getResources().getColor(R.color.marshal_status_disconnect));

        updateColorState("red");

        seconds = 0;
        minutes = 0;
        hours = 0;

        // The contains check stops repeated resumes from adding this activity twice to the shared
        // listener list; onPause removes it.
        ArrayList listeners = LogListenerHub.getInstance().listeners;
        if (!listeners.contains(this)) {
            listeners.add(this);
        }

        // This must run before handler.post below, because onPause set handler to null and only
        // syncAppConfig creates it again.
        syncAppConfig();

        // A clock set back since the last resume closes the app
        if (lastResumeTime != 0) {
            if (lastResumeTime > Utils.currentTimeSeconds()) {
                finishAffinity();
                System.exit(0);
            }
        }

        // The time is stored after the check, so the next resume compares against this one.
        lastResumeTime = Utils.currentTimeSeconds();

        // getReloadTime is an end time in seconds, and zero means none. Once the clock passes it,
        // the app restarts from the splash screen. The rest of onResume still runs after that,
        // unlike the credential check in onCreate.
        long endTime = appConfig.getReloadTime();

        if (endTime != 0 &&
                Utils.currentTimeSeconds() > endTime) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
        }

        // The helper is created again here after onPause closed it.
        if (openConnectHelper == null) {
            openConnectHelper = new OpenConnectHelper(this, this);
        }

        // A fresh connection object is made on each resume and is bound at the end of onResume,
        // after the dialogs.
        vpnStateConnection = new VpnServiceConnection(this);

        if (statsReceiver == null) {
            statsReceiver = new MainReceiver(this, 0);
        }

        int sdkInt = Build.VERSION.SDK_INT;

        // On API 33 and above the receivers are registered through
        // NotificationChannelFactory.registerCompat; older versions use the plain
        // registerReceiver.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelFactory.registerCompat(this, statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        } else {
            this.registerReceiver(statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }

        if (broadcastReceiver == null) {
            broadcastReceiver = new MainReceiver(this, 1);
        }

        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelFactory.registerCompat(this, broadcastReceiver, new IntentFilter("parsvpn_broadcast"));
        } else {
            this.registerReceiver(broadcastReceiver, new IntentFilter("parsvpn_broadcast"));
        }

        // The posted DeferredTask runs after onResume returns, on the thread the handler was
        // created on. onPause removes it if it is still waiting.
        handler.post(new DeferredTask(18, this));

        // Registers this activity for traffic updates and for state updates; onPause undoes both.
        ServiceRegistry.register(this);
        ServiceRegistry.registerStateListener(this);

        // The OpenVPN binding is made only once per activity instance, because onDestroy is the
        // only place that unbinds it.
        if (openVpnConnection == null) {
            openVpnConnection = new ServiceBindingConnection(this);

            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");

            this.bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE);
        }

        // Unlike openVpnConnection, mapConnection is cleared in onPause, so this bind runs again
        // on every resume.
        if (mapConnection == null) {
            mapConnection = new ServiceBindingConnection();

            Intent intent = new Intent(this, MapVpnService.class);

            this.bindService(intent, mapConnection, Context.BIND_AUTO_CREATE);
        }

        // Account checks. An expire_sec below zero stops the VPN and shows the finished-account
        // dialog, a value above zero is passed to AccountChecker, and zero does neither. If the
        // day count from getRemainingDays is not a whole number, Integer.valueOf throws and the
        // catch skips the renewal reminder below.
        try {
            String expireData = Utils.getRemainingDays(this,
                    appConfig.configPrefs.getString("expire_data", "Unknown"),
                    Boolean.TRUE
            );
            String expireSec = String.valueOf(appConfig.configPrefs.getInt("expire_sec", DEFAULT_VALUE));

            int expireSec_Val = Integer.valueOf(expireSec);

            if (expireSec_Val < 0) {
                stopVpn();
                Utils utils = new Utils();
                utils.showDialog(this,
                        null,
                        "warning",
                        getString(R.string.alert_head_warning),
                        getString(R.string.userAccountFinished),
                        new DialogCallback(this, 3)
                );
            } else if (expireSec_Val > 0) {
                // The account time counts down in AccountChecker; a running countdown ignores this.
                NotificationChannelFactory.startCompat(this, new Intent(this, AccountChecker.class).putExtra("expire_sec", expireSec_Val));
            }

            int expireData_Val = Integer.valueOf(expireData);

            // The reminder appears for non-zero day counts of at most 4, at most once per 86400
            // seconds (one day), and a stored time of zero means it was never shown. Example: with
            // 3 days left, a last reminder 90000 seconds ago shows it and stores the current time,
            // while one 30000 seconds ago shows nothing.
            Long lastSet = appConfig.userPrefs.getLong("expire_reminder_day", DEFAULT_VALUE);

            Long cacheData = Utils.currentTimeSeconds() - lastSet;

            if (expireData_Val != 0 && expireData_Val <= 4) {
                if (cacheData >= 86400 || lastSet.longValue() == 0) {
                    appConfig.userPrefs.edit().putLong("expire_reminder_day", Utils.currentTimeSeconds()).apply();
                    Utils utils = new Utils();
                    utils.showDialog(
                            this,
                            null,
                            "warning",
                            getString(R.string.alert_head_warning),
                            getString(R.string.userChargeAccount, expireData_Val),
                            new DialogCallback(this, 4)
                    );
                }
            }
        } catch (Exception x) {
        }

        try {
            // global_message is a JSON object with rand_id, message_fa and message_en. A rand_id
            // newer than the stored one shows the message at once; otherwise it repeats at most
            // once a day. Example: stored id 4 and new id 5 sets lastSet to 0, shows the message
            // and stores 5 with the time. The same id 5 then waits 86400 seconds.
            String globalMessage = appConfig.configPrefs.getString("global_message", "");

            if (!globalMessage.isEmpty()) {
                JSONObject render = new JSONObject(globalMessage);

                int oldId = appConfig.userPrefs.getInt("global_rand_id", DEFAULT_VALUE);

                long lastSet = appConfig.userPrefs.getLong("glob_message_time", DEFAULT_VALUE);

                // lastSet changes here from a stored time into an age in seconds; a stored 0 stays
                // 0 and counts as never shown.
                if (lastSet != 0) {
                    lastSet = Utils.currentTimeSeconds() - lastSet;
                }

                int newId = render.getInt("rand_id");

                if (newId > oldId) {
                    lastSet = 0;
                }

                if (lastSet == 0 || lastSet >= 86400) {
                    long currentTime = Utils.currentTimeSeconds();

                    if (newId > oldId) {
                        appConfig.userPrefs.edit().putInt("global_rand_id", newId).apply();
                    }

                    appConfig.userPrefs.edit().putLong("glob_message_time", currentTime).apply();

                    String finalMessage = "";

                    // message_fa is used first and message_en is the fallback.
                    // JSONObject.getString throws when a key is absent, and the outer catch then
                    // skips the dialog.
                    if (!render.getString("message_fa").isEmpty()) {
                        finalMessage = render.getString("message_fa");
                    } else if (!render.getString("message_en").isEmpty()) {
                        finalMessage = render.getString("message_en");
                    }

                    if (!finalMessage.isEmpty()) {
                        Utils utils = new Utils();
                        utils.showDialog(
                                this,
                                null,
                                "message",
                                getString(R.string.alert_head_warning),
                                finalMessage,
                                new DialogCallback(this, 1)
                        );
                    }
                }
            }
        } catch (Exception x) {
        }

        // The strongSwan state service is bound last, using the connection object created earlier
        // in this method.
        this.bindService(new Intent(this, VpnStateService.class),
                vpnStateConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    @Override
    public final void onStop() {
        Log.d("parsvpn_mainACtivity", "onStop: calling");
        super.onStop();
    }

    @Override
    public final void onPause() {
        Log.d("parsvpn_mainACtivity", "onPause: calling");

        // Closes the strongSwan profile database that startIkev2Service opened.
        if (profileSource != null) {
            profileSource.close();
        }

        // vpnStateConnection is set to null after unbinding, so a second pause without a resume
        // skips this block; onResume makes a new one.
        try {
            if (vpnStateConnection != null) {
                unbindService(vpnStateConnection);
                vpnStateService.unregisterListener(this);
                vpnStateConnection = null;
            }
        } catch (Exception x) {
        }

        // The auto-connect thread is interrupted and dropped only when not connected; while
        // connected it keeps running after the screen leaves.
        if (!appConfig.isConnected()) {
            try {
                if (AppConfig.autoConnectThread != null) {
                    AppConfig.autoConnectThread.interrupt();
                    AppConfig.autoConnectThread = null;
                }
            } catch (Exception x) {
                AppConfig.autoConnectThread = null;
            }
        }

        connectedLookShown = Boolean.FALSE;

        try {
            LogListenerHub.getInstance().listeners.remove(this);
        } catch (Exception x) {
        }

        appConfig.setUserInMain(false);

        try {
            if (mapConnection != null) {
                unbindService(mapConnection);
                mapConnection = null;
            }
        } catch (Exception x) {
            mapConnection = null;
        }

        // Pending traffic is added to the stored totals before the activity goes to the
        // background.
        flushTrafficCounters();

        try {
            unregisterReceiver(statsReceiver);
        } catch (Exception x) {
        }

        // The receivers are set to null so that onResume builds new ones.
        statsReceiver = null;

        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception x) {
        }

        broadcastReceiver = null;

        if (connectionTimer != null) {
            try {
                connectionTimer.cancel();
            } catch (Exception x) {
            }

            connectionTimer = null;
        }

        try {
            // Passing null removes every posted callback and message, including the DeferredTask
            // from onResume, before the handler is dropped.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception x) {
            handler = null;
        }

        try {
            if (openConnectHelper != null) {
                openConnectHelper.close();
                openConnectHelper = null;
            }
        } catch (Exception x) {
            openConnectHelper = null;
        }

        // On every pause, perf_img_scale.xml in shared_prefs, charon.log in files and update.apk
        // in the files directory are deleted when they exist.
        String appdir = getApplicationInfo().dataDir + "/shared_prefs/";
        String appdata = getApplicationInfo().dataDir + "/files/";

        File settings_tmp_file = new File(appdir, "perf_img_scale.xml");
        File charon_tem_file = new File(appdata, "charon.log");

        if (settings_tmp_file.exists()) {
            settings_tmp_file.delete();
        }

        if (charon_tem_file.exists()) {
            charon_tem_file.delete();
        }

        File updateApk = new File(this.getFilesDir().getPath() + "/" + "update.apk");

        if (updateApk.exists()) {
            updateApk.delete();
        }

        // The removal from stateListeners happens while holding the ServiceRegistry class lock.
        try {
            ServiceRegistry.unregister(this);

            synchronized (ServiceRegistry.class) {
                ServiceRegistry.stateListeners.remove(this);
            }
        } catch (Exception x) {
        }

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        Log.d("parsvpn_mainACtivity", "onDestroy: calling");
        // Only openVpnConnection is unbound here, because it is the one binding that lasts across
        // pauses.
        if (openVpnConnection != null) {
            unbindService(openVpnConnection);
        }
        super.onDestroy();
    }
    // endregion

    // region Connection Control
    public final void startOpenConnectService(final String serverAddress) {
        ProfileRecord newProfile = null;
        final String profile_uuid = "b33489cf-347e-4374-9d07-26f4a1a4ba4d";

        synchronized (AppBootstrap.class) {
            // Indexes 0, 1, 2… are probed until profileName returns a key with no profile. The
            // loop only exits through the break, so newProfile is never null below. The record is
            // always stored under the fixed profile_uuid, so each call replaces the same map entry
            // and reuses the same prefs file.
            for (int index = 0; ; index++) {
                String key = AppBootstrap.profileName(index, serverAddress);

                if (AppBootstrap.findProfile(key) == null) {
                    SharedPreferences raw = AppBootstrap.context.getSharedPreferences(
                            "profile-" + profile_uuid, MODE_PRIVATE
                    );
                    raw.edit().putString("server_address", serverAddress).commit();

                    newProfile = new ProfileRecord(raw, key);
                    AppBootstrap.profiles.put(profile_uuid, newProfile);
                    break;
                }
            }
        }

        // The helper may have been cleared by stopVpn or onPause, so it is created again before
        // the service starts.
        if (openConnectHelper == null) {
            openConnectHelper = new OpenConnectHelper(this, this);
        }

        // connectVpn has already confirmed VPN consent before it reaches this method.
        VpnService.prepare(this);

        Intent connection = new Intent(getBaseContext(), OpenVpnService.class);
        // The service finds the profile through the UUID of the record just stored, and it gets
        // the account credentials from AppConfig.
        connection.putExtra("app.openconnect.UUID", newProfile.uuid.toString());

        final String usernameBundle = appConfig.getUsername();
        final String passwordBundle = appConfig.getPassword();

        connection.putExtra("username", usernameBundle);
        connection.putExtra("password", passwordBundle);

        int sdkInt = Build.VERSION.SDK_INT;

        // From API 26 the service is started through NotificationChannelFactory.startCompat;
        // earlier versions use startService.
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationChannelFactory.startCompat(this, connection);
        } else {
            startService(connection);
        }
    }

    public final void startV2rayService(final String configJson) {
        // Rewrites the given V2Ray JSON into the shared V2rayCore.config and starts the engine
        // through V2rayBridge. If notification permission is missing on API 33 and above, or VPN
        // consent is still pending, requestVpnPermission runs instead.
        int sdkInt = Build.VERSION.SDK_INT;
        boolean createVpn = true;

        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {
                createVpn = false;
            }
        }

        Intent vpnIntent = VpnService.prepare(this);

        if (vpnIntent != null) {
            createVpn = false;
        }

        if (createVpn) {
            final Context context = getApplicationContext();
            final String configText = String.valueOf(configJson);
            // The disallowed apps are passed only in per-app mode; otherwise the field is set to
            // null.
            final ArrayList finalApps = appConfig.isConfigPerApp() ? appConfig.getDisallowedApps() : null;

            V2rayConfig config = V2rayCore.config;
            config.remarks = "Default";
            config.disallowedApps = finalApps;
            boolean validate = false;

            try {
                JSONObject object = new JSONObject(configText);
                boolean inboundsRead = true;

                // Only a missing or malformed inbounds array stops the start; an error in one
                // entry is skipped. The port of a socks inbound goes into config.socksPort.
                try {
                    JSONArray inboundsArray = object.getJSONArray("inbounds");
                    for (int i = 0; i < inboundsArray.length(); i++) {
                        try {
                            if (inboundsArray.getJSONObject(i).getString("protocol").equals("socks")) {
                                config.socksPort = inboundsArray.getJSONObject(i).getInt("port");
                            }
                        } catch (Exception ignore) {
                        }

                        try {
                            if (inboundsArray.getJSONObject(i).getString("protocol").equals("http")) {
                                inboundsArray.getJSONObject(i).getInt("port");
                            }
                        } catch (Exception ignore) {
                        }
                    }
                } catch (Exception e) {
                    inboundsRead = false;
                }

                if (inboundsRead) {
                    try {
                        // The server address and port come from the first outbound's
                        // settings.vnext[0]. When that path fails, settings.servers[0] is tried,
                        // and if that fails too the exception reaches the outer catch and nothing
                        // starts.
                        config.serverAddress = object.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address");
                        config.serverPort = object.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port");
                    } catch (Exception ec) {
                        config.serverAddress = object.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("address");
                        config.serverPort = object.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port");
                    }
                    // Any policy and stats sections in the input are removed and are rebuilt below
                    // only when config.statsEnabled is set, so this code always decides the stats
                    // settings.
                    try {
                        if (object.has("policy")) {
                            object.remove("policy");
                        }
                        if (object.has("stats")) {
                            object.remove("stats");
                        }
                    } catch (Exception e) {
                    }
                    if (config.statsEnabled) {
                        try {
                            JSONObject policy = new JSONObject();
                            JSONObject levels = new JSONObject().put("8", new JSONObject().put("connIdle", 300).put("downlinkOnly", 1).put("handshake", 4)
                                    .put("uplinkOnly", 1));
                            // The system section turns on outbound uplink and downlink statistics.
                            // If building the policy fails, statsEnabled is switched off and the
                            // config is used without stats.
                            JSONObject system = new JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true);

                            policy.put("levels", levels);
                            policy.put("system", system);
                            object.put("policy", policy);
                            object.put("stats", new JSONObject());
                        } catch (Exception e) {
                            Log.e("log is here", e.toString());
                            config.statsEnabled = false;
                        }
                    }
                    // The rewritten JSON becomes the engine config, and validate lets the start go
                    // ahead.
                    config.configJson = object.toString();
                    validate = true;
                } else {
                    Log.w(V2rayCoreManager.class.getSimpleName(), "startCore warn => can`t find inbound port of socks5 or http.");
                }
            } catch (Exception e) {
                Log.e(V2rayCoreManager.class.getSimpleName(), "parseV2rayJsonFile failed => ", e);
                validate = false;
            }

            // The config is not passed to start; V2rayBridge.start receives only the application
            // context.
            if (validate) {
                V2rayBridge.start(context);
            }
        } else {
            requestVpnPermission();
        }
    }

    public final void startMapService(String serverAddress) {
        Intent mapVpnIntent = new Intent(getBaseContext(), MapVpnService.class);

        serverAddress = serverAddress.replace("https://", "");

        mapVpnIntent.putExtra("address", serverAddress);
        mapVpnIntent.putExtra("username", "parsvpn");
        mapVpnIntent.putExtra("password", "MAP_PASSWORD_PLACEHOLDER");
        mapVpnIntent.putExtra(
                "fingerprint",
                appConfig.userPrefs.getString("fingerprint", "random")
        );
        mapVpnIntent.setAction("START_SERVICE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelFactory.startCompat(this, mapVpnIntent);
        } else {
            startService(mapVpnIntent);
        }
    }

    public final void startIkev2Service(String serverAddress) {
        // Both scheme prefixes and the surrounding spaces are removed, so the gateway is the bare
        // address.
        serverAddress = serverAddress.replace("https://", "");
        serverAddress = serverAddress.replace("http://", "");
        serverAddress = serverAddress.trim();

        // A new source is opened on each call, after the previous one is closed. onPause closes it.
        if (profileSource != null) {
            profileSource.close();
        }
        profileSource = new VpnProfileSource(this);
        profileSource.open();

        // The profile is kept under one fixed UUID, so the first call inserts it and each later
        // call updates the same record instead of adding one.
        String profileId = "57632de2-3112-4061-9358-6b478ef6d092";

        VpnProfile vpnProfile = profileSource.getVpnProfile(UUID.fromString(profileId));
        Integer flags = 6;

        Log.d("parsvpn_mainACtivity", "startIpsecService[Flags]: " + flags);

        // Both branches set the same fields from the current credentials and address; they differ
        // only in insert versus update.
        if (vpnProfile == null) {
            vpnProfile = new VpnProfile();
            vpnProfile.setName("parsvpn_ikev2");
            vpnProfile.setUUID(UUID.fromString(profileId));
            vpnProfile.setGateway(serverAddress);
            vpnProfile.setVpnType(VpnType.IKEV2_EAP);
            vpnProfile.setUsername(appConfig.getUsername());
            vpnProfile.setPassword(appConfig.getPassword());
            vpnProfile.setFlags(flags);
            vpnProfile.setCertificateAlias(null);
            vpnProfile.setRemoteId("");
            vpnProfile.setLocalId("");
            vpnProfile.setMTU(null);
            vpnProfile.setPort(null);
            vpnProfile.setNATKeepAlive(null);

            profileSource.insertProfile(vpnProfile);
        } else {
            vpnProfile.setName("parsvpn_ikev2");
            vpnProfile.setGateway(serverAddress);
            vpnProfile.setVpnType(VpnType.IKEV2_EAP);
            vpnProfile.setUsername(appConfig.getUsername());
            vpnProfile.setPassword(appConfig.getPassword());
            vpnProfile.setFlags(flags);
            vpnProfile.setCertificateAlias(null);
            vpnProfile.setRemoteId("");
            vpnProfile.setLocalId("");
            vpnProfile.setMTU(null);
            vpnProfile.setPort(null);
            vpnProfile.setNATKeepAlive(null);

            profileSource.updateVpnProfile(vpnProfile);
        }

        Bundle connectionConfigBundle = new Bundle();
        connectionConfigBundle.putString("_uuid", vpnProfile.getUUID().toString());
        connectionConfigBundle.putString("username", vpnProfile.getUsername());
        connectionConfigBundle.putString("password", vpnProfile.getPassword());

        connectionConfigBundle.putBoolean("REQUIRES_PASSWORD", vpnProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        connectionConfigBundle.putString("PROFILE_NAME", vpnProfile.getName());

        // connect is called only when the state service is already bound. Otherwise the profile is
        // saved but no connection starts.
        if (vpnStateService != null) {
            vpnStateService.connect(connectionConfigBundle, true);
        }
    }

    public final void stopVpn() {
        // Stops the engine for the current service key. s_5 stops V2Ray, s_1 closes the OpenVPN
        // client, s_2 disconnects the OpenConnect session, s_6 stops the map service processes and
        // s_7 disconnects strongSwan. Any other key stops nothing but still runs the UI reset and
        // starts VpnKillerService.
        Log.d("parsvpn_mainACtivity", "stopVpn: " + appConfig.getCurrentService());

        if (appConfig.getCurrentService().equals("s_5")) {
            V2rayBridge.stop(this);
        } else {
            if (appConfig.getCurrentService().equals("s_1")) {
                OpenVpnClient.close(this);

                // After the close, a held stub is set inactive and a freshly initialized client is
                // given a new profile named after the device model. Errors in either step are
                // ignored.
                if (vpnServiceStub != null) {
                    try {
                        vpnServiceStub.setActive(false);
                    } catch (RemoteException re) {
                    }

                    try {
                        synchronized (OpenVpnClient.class) {
                            OpenVpnClient.initialize(this);
                            openVpnClient = OpenVpnClient.instance;
                        }

                        openVpnProfile = openVpnClient.createProfile(Build.MODEL);

                        openVpnClient.connect(this, openVpnProfile);
                    } catch (Exception e) {
                    }
                }
            } else {
                if (appConfig.getCurrentService().equals("s_2")) {
                    try {
                        openConnectHelper.session.disconnect();
                        openConnectHelper.close();
                        openConnectHelper = null;
                    } catch (Exception x) {
                        Log.d("parsvpn_mainACtivity", "stopVpn: " + x);
                    }
                } else {
                    if (appConfig.getCurrentService().equals("s_6")) {
                        Log.d("parsvpn_mainACtivity", "stop map: ok");
                        try {
                            if (mapConnection != null) {
                                ((MapVpnService) mapConnection.service)
                                        .stopAllProcess();
                            }
                        } catch (Exception x) {
                            Log.d("parsvpn_mainACtivity", "mapError: " + x);
                        }
                    } else {
                        if (appConfig.getCurrentService().equals("s_7")) {
                            try {
                                vpnStateService.disconnect();
                            } catch (Exception ipsec) {
                            }
                        }
                    }
                }
            }
        }

        // During a reconnect the UI, the flags and the stored start time are left alone, so the
        // clock keeps counting from the first connect, and only pending traffic is flushed.
        // Otherwise the whole disconnected state is restored and the labels show the stored
        // totals.
        if (!appConfig.configPrefs.getBoolean("is_reconnecting", false)) {
            connectionTime.setText("00:00:00");
            glowEffect.setShadow("red");
            startButton.setColors(getResources().getColor(R.color.start_btn_disconnected));
            loadingSpinner.setColors(getResources().getColor(R.color.start_btn_disconnected));
            loadingSpinner.animator.cancel();
            statusBox.setStatusColor(getResources().getColor(R.color.start_btn_disconnected));
            powerStatus.setText(getString(R.string.btn_status_value_diss));
            powerStatus.setTextColor(getResources().getColor(R.color.marshal_status_disconnect));

            updateColorState("red");
            flushTrafficCounters();

            appConfig.setConnectionStatus(0);
            connectedLookShown = Boolean.FALSE;

            appConfig.setConnected(false);

            try {
                connectionTimer.cancel();
            } catch (Exception x) {
            }

            // Clearing the time holder makes the next startConnectionTimer record a fresh start
            // time.
            appConfig.setTimeHolder(0L);
            seconds = 0;
            minutes = 0;
            hours = 0;

            downloadTraffic.setText(OpenVpnService.humanReadableByteCount(
                    Long.parseLong(appConfig.userPrefs.getString("TRAFFIC_DOWN", "0"))
            ));

            uploadTraffic.setText(OpenVpnService.humanReadableByteCount(
                    Long.parseLong(appConfig.userPrefs.getString("TRAFFIC_UP", "0"))
            ));
        } else {
            flushTrafficCounters();
        }

        // VpnKillerService is started after every stop, whether or not a reconnect is running.
        Intent killerIntent = new Intent(this, VpnKillerService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelFactory.startCompat(this, killerIntent);
        } else {
            startService(killerIntent);
        }
    }

    public final void tryReconnect() {
        Log.d("parsvpn_mainACtivity", "tryingReconnect: " + appConfig.getLastReconnectCount());

        // Give up after ten attempts
        if (appConfig.getLastReconnectCount() > 10) {
            AppConfig.autoConnectThread.interrupt();
            appConfig.setConnected(false);
            return;
        }

        // The reconnecting flag makes stopVpn keep the timer and the UI. handleConnectedState
        // clears it, and resets the attempt count, once the connection is up.
        appConfig.setReconnecting(true);
        stopVpn();
        // The engine's new session counts from zero.
        flushedDownload = 0;
        flushedUpload = 0;

        Log.d("parsvpn_mainACtivity", "tryingReconnect start...");

        VpnService.prepare(this);

        String currentService = appConfig.getCurrentService();
        String serverAddress = appConfig.configPrefs.getString("current_server", null);

        if (currentService.equals("s_2")) {
            startOpenConnectService(serverAddress);
        } else if (currentService.equals("s_1")) {
            String lastProfile = appConfig.configPrefs.getString("last_open_vpn_profile", "");
            appConfig.configPrefs.edit().putString("last_open_vpn_profile", lastProfile).apply();
            // For s_1 the stored profile text goes to MainRunnable with index 2 on the UI thread.
            runOnUiThread(new MainRunnable(this, lastProfile, 2));
        } else if (currentService.equals("V2ray") || currentService.equals("s_5")) {
            // V2ray and s_5 both restart from cache_last_p2p_config after Utils.decodeConfig,
            // without fetching the profile again.
            startV2rayService(Utils.decodeConfig(appConfig.configPrefs.getString("cache_last_p2p_config", "")));
        } else if (currentService.equals("s_6")) {
            startMapService(serverAddress);
        } else if (currentService.equals("s_7")) {
            startIkev2Service(serverAddress);
        }

        // The count rises after each attempt, and handleConnectedState sets it back to 0 once a
        // connection is up.
        int attempts = appConfig.getLastReconnectCount();
        appConfig.setLastReconnectCount(attempts + 1);
    }

    public final void connectVpn() {
        // A stored connection_status of 1, which is set when a start begins, makes this call stop
        // instead. Any other value starts a new connection for the current service.
        boolean connect = true;

        int sdkInt = Build.VERSION.SDK_INT;

        // If notification permission is missing on API 33 and above, or VPN consent is still
        // pending, the call goes to requestVpnPermission and does nothing else.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {
                connect = false;
            }
        }

        Intent vpnIntent = VpnService.prepare(this);

        if (vpnIntent != null) {
            connect = false;
        }

        if (!connect) {
            requestVpnPermission();
            return;
        }

        // Both copies of the start time are cleared, so startConnectionTimer records a new one
        // when the connection comes up.
        appConfig.userPrefs.edit().putLong("TIME_HOLDER", DEFAULT_VALUE).apply();
        appConfig.setTimeHolder(0L);

        powerStatus.setText(getString(R.string.btn_status_value_connectig));
        powerStatus.setTextColor(getResources().getColor(R.color.marshal_text_gold));

        if (appConfig.configPrefs.getInt("connection_status", DEFAULT_VALUE) == 1) {
            appConfig.setConnectionStatus(0);
            stopVpn();
        } else {
            appConfig.setConnectionStatus(1);

            glowEffect.setShadow("orange");
            startButton.setColors(getResources().getColor(R.color.start_btn_connecting));
            loadingSpinner.setColors(getResources().getColor(R.color.start_btn_connecting));
            loadingSpinner.animator.start();

            statusBox.setStatusColor(getResources().getColor(R.color.start_btn_connecting));

            // Traffic left from an earlier session is written out before the flushed counters
            // restart from zero.
            flushTrafficCounters();
            // The engine's new session counts from zero.
            flushedDownload = 0;
            flushedUpload = 0;
            startAutoConnectChecker();

            final String serverAddress = appConfig.configPrefs.getString("current_server", null);

            // s_1 and s_5 first fetch a profile through V2rayCore.fetchProfile with different
            // DialogCallback indexes, while s_2, s_6 and s_7 start directly. Any other key starts
            // nothing.
            switch (appConfig.getCurrentService()) {
                case "s_1":
                    V2rayCore.fetchProfile(false, serverAddress, new DialogCallback(this, 2));
                    break;
                case "s_2":
                    startOpenConnectService(serverAddress);
                    break;
                case "s_5":
                    V2rayCore.fetchProfile(false, serverAddress, new DialogCallback(this, 0));
                    break;
                case "s_6":
                    startMapService(serverAddress);
                    break;
                case "s_7":
                    startIkev2Service(serverAddress);
                    break;
                default:
                    break;
            }
        }
    }

    public final void requestVpnPermission() {
        // VPN consent is requested first through the launcher. Only when consent is already
        // granted does this request notification permission on API 33 and above, with request code
        // 101.
        Intent vpnIntent = VpnService.prepare(this);

        if (vpnIntent != null) {
            vpnPermissionLauncher.launch(vpnIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (PermissionCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    String[] perm = {Manifest.permission.POST_NOTIFICATIONS};

                    PermissionCompat.requestPermissions(this, perm, 101);
                }
            }
        }
    }
    // endregion

    // region Activity Result & Synchronization
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            // ChooseService.REQUEST_CODE is the service picker and 123457 the server picker.
            // Changing either one while connected stops the VPN first.
            if (requestCode == ChooseService.REQUEST_CODE) {
                final String serviceTitle = intent.getStringExtra("title");

                if (appConfig.isConnected()) {
                    stopVpn();
                }

                Log.d("parsvpn_mainACtivity", "onActivityResult: " + serviceTitle);
                serviceName.setText(serviceTitle);

                // restoreLastServices refreshes the icon, the name and the server row for the new
                // service, and its lookup overwrites the title set just before.
                restoreLastServices();
            } else if (requestCode == 123457) {
                final String server_title = intent.getStringExtra("server_title");
                final String serverImgCode = intent.getStringExtra("server_img");

                if (appConfig.isConnected()) {
                    stopVpn();
                }

                serverTitle.setText(server_title);
                // The flag image is loaded from the flags asset folder under the returned code.
                serverImage.setImageBitmap(Utils.loadAssetBitmap(
                        this, "flags/" + serverImgCode + ".png"
                ));
            }
        }

        // Request 9999 reloads the app icons whatever the result code is.
        if (requestCode == 9999) {
            loadAppIcons();
        }
    }

    public final void syncAppConfig() {
        Log.d("parsvpn_mainACtivity", "reDeclareVars: calling");

        // A null current service is filled from LAST_SERVICE, with first_service as the fallback;
        // both paths then check the key against the available services.
        if (appConfig.getCurrentService() == null) {
            String intentService = appConfig.userPrefs.getString("first_service", "");

            Log.d("parsvpn_mainACtivity", "appConfig.getCurrentService() == null - [first service] " + intentService);

            String currentService = appConfig.userPrefs.getString("LAST_SERVICE", intentService);

            appConfig.setCurrentService(currentService);

            Log.d("parsvpn_mainACtivity", "appConfig.getCurrentService() == null - [current service] " + currentService);
        }

        Log.d("parsvpn_mainACtivity", "appConfig.getCurrentService() != null");

        LinkedHashMap<String, String> serviceList = AppConfig.getInstance(this).getAvailableServices();

        Log.d("parsvpn_mainACtivity", "appConfig.getCurrentService() != null [service list] " + serviceList);

        String currentService = appConfig.getCurrentService();

        Log.d("parsvpn_mainACtivity", "appConfig.getCurrentService() != null [current service] " + currentService);

        boolean findCurrentService = false;

        // A key missing from getAvailableServices is replaced with first_service. The current
        // server is cleared, and the old service's stored server title, address and flag are
        // blanked.
        for (Map.Entry<String, String> entry : serviceList.entrySet()) {
            if (entry.getKey().equals(currentService)) {
                findCurrentService = true;
                break;
            }
        }

        if (!findCurrentService) {
            Log.d("parsvpn_mainACtivity", "appConfig.getCurrentService() != null [current service not found] " + currentService);

            String backupService = appConfig.userPrefs.getString("first_service", "");

            appConfig.setCurrentService(backupService);

            appConfig.setCurrentServer("");
            appConfig.userPrefs.edit().putString(currentService + "_LAST_SERVER_TITLE", "")
                    .putString(currentService + "_LAST_SERVER_ADDRESS", "")
                    .putString(currentService + "_LAST_SERVER_FLAG", "")
                    .apply();
        } else {
            Log.d("parsvpn_mainACtivity", "appConfig.getCurrentService() != null [current service found] " + currentService);
        }

        // The user keys auto_connect, kill_switch and per_apps_enabled are copied into their
        // config_ counterparts on each call, so the drawer and startAutoConnectChecker read the
        // user settings.
        boolean autoConnectChange = appConfig.userPrefs.getBoolean("auto_connect", true);
        boolean killSwitchChange = appConfig.userPrefs.getBoolean("kill_switch", false);
        boolean perAppChange = appConfig.userPrefs.getBoolean("per_apps_enabled", false);

        appConfig.configPrefs.edit().putBoolean("config_auto_connect", autoConnectChange).apply();
        appConfig.configPrefs.edit().putBoolean("config_kill_switch", killSwitchChange).apply();
        appConfig.configPrefs.edit().putBoolean("config_per_app", perAppChange).apply();

        // The handler is created on the calling thread, the main thread for lifecycle calls, and
        // only when it was never made or onPause cleared it.
        if (handler == null) {
            handler = new Handler();
        }
    }
    // endregion

    // region Helpers & Threads
    public final void handleConnectedState() {
        if (vpnStateService.getState().equals(VpnStateService.State.CONNECTED)) {
            // connectedLookShown makes the timer and the connected UI start once per visible
            // session. onResume, onPause and stopVpn reset it, and it only flips while the
            // activity is visible.
            if (!connectedLookShown) {
                if (appConfig.isUserInMain()) {
                    connectedLookShown = Boolean.TRUE;

                    updateElapsedTime();
                    startConnectionTimer();
                }
            }

            // A pending recheck time is cleared once the connection is up.
            final Long autoChange = appConfig.getLastRecheckTime();

            if (autoChange > 0) {
                appConfig.setLastRecheckTime(0L);
            }

            // The first arrival after a start or reconnect records the connection: attempts go to
            // 0, reconnecting to false, status to 2 and connected to true. Later calls only clear
            // the attempt count and the reconnecting flag.
            if (!appConfig.isConnected()) {
                appConfig.setLastReconnectCount(0);
                appConfig.setReconnecting(false);
                appConfig.setConnectionStatus(2);
                appConfig.setConnected(true);
            } else {
                if (appConfig.getLastReconnectCount() > 0) {
                    appConfig.setLastReconnectCount(0);
                }
                appConfig.setReconnecting(false);
            }
        }
    }

    public final void updateElapsedTime() {
        // The start time comes from configPrefs time_holder, falling back to userPrefs
        // TIME_HOLDER, which is copied back with setTimeHolder. Example: a start 3725 seconds ago
        // gives hours 1, minutes 2 and seconds 5. A zero start leaves all three at 0.
        long lastTime = appConfig.configPrefs.getLong("time_holder", DEFAULT_VALUE);

        if (lastTime == 0) {
            lastTime = appConfig.userPrefs.getLong(
                    "TIME_HOLDER",
                    DEFAULT_VALUE
            );

            appConfig.setTimeHolder(lastTime);
        }

        if (lastTime > 0) {
            long now = Utils.currentTimeSeconds();
            long elapsed = now - lastTime;

            int elapsedSeconds = (int) elapsed;

            hours = elapsedSeconds / 3600;
            minutes = (elapsedSeconds % 3600) / 60;
            seconds = elapsedSeconds % 60;
        } else {
            hours = 0;
            minutes = 0;
            seconds = 0;
        }
    }

    public final void startConnectionTimer() {
        connectionTime.setVisibility(View.VISIBLE);
        powerStatus.setText(getString(R.string.btn_status_value_on));
        powerStatus.setTextColor(getResources().getColor(R.color.marshal_status_connect));

        glowEffect.setShadow("green");

        startButton.setColors(getResources().getColor(R.color.start_btn_connected));
        loadingSpinner.setColors(getResources().getColor(R.color.start_btn_connected));
        loadingSpinner.animator.cancel();

        statusBox.setStatusColor(getResources().getColor(R.color.start_btn_connected));

        updateColorState("green");

        // A start time is recorded only when none is stored, so a reconnect or a later resume
        // keeps counting from the first connect. Both the config copy and the user copy are
        // written.
        if (appConfig.configPrefs.getLong("time_holder", 0) == 0) {
            long currentTime = Utils.currentTimeSeconds();

            appConfig.setTimeHolder(currentTime);
            appConfig.userPrefs.edit().putLong("TIME_HOLDER", currentTime).apply();
        }

        // Any running timer is cancelled first, so two timers never tick at once.
        try {
            if (connectionTimer != null) {
                connectionTimer.cancel();
                connectionTimer = null;
            }
        } catch (Exception x) {
        }

        if (connectionTimer == null) {
            Log.d("parsvpn_mainACtivity", "startTimer: start...");
            connectionTimer = new StopwatchTimer(this).start();
        } else {
            connectionTimer.start();
        }
    }

    public final void flushTrafficCounters() {
        // Adds the pending counts to the stored totals and moves them into flushedDownload and
        // flushedUpload, so the next onTraffic reports only newer bytes. Both directions must be
        // non-empty and non-zero, or nothing is written; text that does not parse is caught and
        // ignored. Example: TRAFFIC_DOWN "1000" with pending "250" stores "1250" and raises
        // flushedDownload by 250.
        try {
            if (!pendingDownload.isEmpty() && !pendingUpload.isEmpty()) {
                if (!pendingDownload.equals("0") &&
                        !pendingUpload.equals("0")) {
                    final Long currentUpload = Long.valueOf(
                            appConfig.userPrefs.getString("TRAFFIC_UP", "0")
                    );
                    final Long updateUpload = Long.valueOf(pendingUpload);
                    final Long finalUpload = currentUpload + updateUpload;

                    final Long currentDownload = Long.valueOf(
                            appConfig.userPrefs.getString("TRAFFIC_DOWN", "0")
                    );
                    final Long updateDownload = Long.valueOf(pendingDownload);
                    final Long finalDownload = currentDownload + updateDownload;

                    appConfig.userPrefs.edit()
                            .putString("TRAFFIC_DOWN", finalDownload.toString())
                            .putString("TRAFFIC_UP", finalUpload.toString())
                            .apply();

                    pendingDownload = "0";
                    pendingUpload = "0";
                    flushedDownload += updateDownload;
                    flushedUpload += updateUpload;
                }
            }
        } catch (Exception x) {
        }
    }

    public final void restoreLastServices() {
        // Checks the current service's stored last server against the cached server list and falls
        // back to the first listed server. It then sets the service name, icon, server title and
        // flag.
        Log.d("parsvpn_mainACtivity", "preSetLastServices: calling");

        String currentService = appConfig.getCurrentService();

        String currentServer = appConfig.userPrefs.getString(
                currentService + "_LAST_SERVER_ADDRESS",
                ""
        );

        Log.d("parsvpn_mainACtivity", "preSetLastServices[service]: " + currentService);
        Log.d("parsvpn_mainACtivity", "preSetLastServices[server]: " + currentServer);

        boolean serverExist = false;

        try {

            // The cache lists these servers under s_5, so the V2ray key is mapped to s_5 for the
            // lookup.
            String serviceConfig = currentService;
            if (serviceConfig.equals("V2ray")) {
                serviceConfig = "s_5";
            }

            JSONArray serverList = appConfig.getServerDataCache()
                    .getJSONObject("Services")
                    .getJSONArray(serviceConfig);

            // s_2 and s_7 servers are matched by Address, and the others by ProfileUrl.
            String key = "ProfileUrl";
            if (AppConfig.getInstance(this).getCurrentService().equals("s_2")
                    || AppConfig.getInstance(this).getCurrentService().equals("s_7")) {
                key = "Address";
            }

            for (int i = 0; i < serverList.length(); i++) {
                if (currentServer.equals(serverList.getJSONObject(i).getString(key))) {
                    serverExist = true;
                }
            }
        } catch (Exception e) {
        }

        // Any failure in the lookup, such as a missing cache or service entry, also leaves
        // serverExist false and clears the server.
        if (!serverExist) {
            Log.d("parsvpn_mainACtivity", "preSetLastServices: current server not found ! (" + currentServer + ")");
            currentServer = "";
        } else {
            Log.d("parsvpn_mainACtivity", "preSetLastServices: current server found ! (" + currentServer + ")");
        }

        appConfig.setCurrentServer(currentServer);

        // With no valid server, the first entry in the list becomes current, and its title, key
        // and flag are stored for the service. An empty list or a missing cache leaves the server
        // empty.
        if (currentServer.isEmpty()) {
            try {
                String serviceConfig = currentService;
                if (serviceConfig.equals("V2ray")) {
                    serviceConfig = "s_5";
                }

                JSONArray serverList = appConfig.getServerDataCache()
                        .getJSONObject("Services")
                        .getJSONArray(serviceConfig);

                JSONObject firstServer = serverList.getJSONObject(0);

                String key = "ProfileUrl";
                if (currentService.equals("s_2")
                        || currentService.equals("s_7")) {
                    key = "Address";
                }

                String firstServerKey = firstServer.getString(key);

                appConfig.setCurrentServer(firstServerKey);

                appConfig.userPrefs.edit().putString(currentService + "_LAST_SERVER_TITLE", firstServer.getString("ServerName"))
                        .putString(currentService + "_LAST_SERVER_ADDRESS", firstServerKey)
                        .putString(currentService + "_LAST_SERVER_FLAG", firstServer.getString("Flag"))
                        .apply();
            } catch (Exception x) {
            }
        }

        LinkedHashMap<String, String> serviceList = AppConfig.getInstance(this).getAvailableServices();

        // The name comes from the available-services map, using the s_5 entry for V2ray; a key
        // absent from the map gives a null title.
        serviceName.setText(currentService.equals("V2ray") ?
                serviceList.get("s_5") :
                serviceList.get(currentService));

        // Icons exist for s_2, s_1, s_5, s_6 and s_7; any other key keeps the current image.
        if (currentService.equals("s_2")) {
            serviceImage.setImageResource(R.drawable.cisco);
        } else if (currentService.equals("s_1")) {
            serviceImage.setImageResource(R.drawable.openvpn);
        } else if (currentService.equals("s_5")) {
            serviceImage.setImageResource(R.drawable.v2ray);
        } else if (currentService.equals("s_6")) {
            serviceImage.setImageResource(R.drawable.mapproto);
        } else if (currentService.equals("s_7")) {
            serviceImage.setImageResource(R.drawable.ipsec);
        }

        String lastTitle = appConfig.userPrefs.getString(currentService + "_LAST_SERVER_TITLE", "");

        // The title and flag are set only when a title was stored; otherwise the row keeps what it
        // already shows.
        if (!lastTitle.isEmpty()) {
            serverTitle.setText(lastTitle);

            serverImage.setImageBitmap(Utils.loadAssetBitmap(
                    this,
                    "flags/" + appConfig.userPrefs.getString(currentService + "_LAST_SERVER_FLAG", "") + ".png"
            ));
        }
    }

    public final void startAutoConnectChecker() {
        // AutoConnectThread starts only when config_auto_connect is on and no thread is alive. The
        // NEW and TERMINATED states count as not alive, so a finished thread is replaced by a new
        // one.
        if (appConfig.configPrefs.getBoolean("config_auto_connect", true)) {
            final Thread thread = AppConfig.autoConnectThread;

            boolean threadAlive = false;

            if (thread != null) {
                final Thread.State state = thread.getState();

                if (state == Thread.State.RUNNABLE ||
                        state == Thread.State.BLOCKED ||
                        state == Thread.State.WAITING ||
                        state == Thread.State.TIMED_WAITING) {
                    threadAlive = true;
                }
            }

            if (!threadAlive) {
                Log.d("parsvpn_mainACtivity", "startAutoConnectChecker: Starting...");
                AppConfig.autoConnectThread = new AutoConnectThread(0, this);
                AppConfig.autoConnectThread.start();
            }
        }
    }

    public final void loadAppIcons() {
        final ArrayList<String> appList = appConfig.getDisallowedApps();
        ArrayList<Drawable> appIcons = new ArrayList<>();

        // Packages that are no longer installed are skipped. The grid can therefore be shorter
        // than getDisallowedApps, and positions may not line up with it.
        for (String packageName : appList) {
            try {
                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                appIcons.add(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A new adapter replaces the old one on each call, both from onCreate and after request
        // 9999.
        AppIconAdapter adapter = new AppIconAdapter(this, appIcons);
        appGrid.setAdapter(adapter);
    }
    // endregion

    // region Listeners & Callbacks
    @Override
    public final void onTraffic(long downloaded, long uploaded, long downloadDiff, long uploadDiff) {
        // The running totals, less what an earlier flush in this session stored, are kept as
        // strings for flushTrafficCounters. The per-interval diffs are not used.
        pendingDownload = String.valueOf(downloaded - flushedDownload);
        pendingUpload = String.valueOf(uploaded - flushedUpload);
    }

    @Override
    public final void stateChanged() {
        // strongSwan state callback. Only CONNECTED acts, by calling handleConnectedState; the
        // other states are logged or ignored.
        String stateLog = "[parsvpn]stateChanged: ";

        Log.d("parsvpn_mainACtivity", stateLog + vpnStateService.getErrorState());
        Log.d("parsvpn_mainACtivity", stateLog + vpnStateService.getState());

        switch (vpnStateService.getState()) {
            case CONNECTED:
                handleConnectedState();

                Log.d("parsvpn_mainACtivity", "ipsec: CONNECTED");
                break;
            case CONNECTING:
                Log.d("parsvpn_mainACtivity", "ipsec: CONNECTING");
                break;
            case DISCONNECTING:
                Log.d("parsvpn_mainACtivity", "ipsec: DISCONNECTED");
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStateChanged(String state, StateLevel level) {
        // The state is posted with runOnUiThread, so MainRunnable with index 1 handles it on the
        // main thread whatever thread calls this.
        runOnUiThread(new MainRunnable(this, state, 1));
    }

    @Override
    public final void onStateReset() {
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window uses a 32-bit RGBA format and the decor background is dithered, which reduces
        // banding in gradients.
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.getDecorView().getBackground().setDither(true);
    }
    // endregion
}
