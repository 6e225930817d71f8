/*
 * Runs the whole app under Robolectric against local account and map servers. server starts both
 * and returns the account URL, which goes into the parsvpn.server property before any app code
 * runs. device then sets up the device: fixed id, Wi-Fi network, VPN consent, notification
 * permission, package signature. Other tests reuse it. The test then registers engine binders,
 * launches the splash screen, optionally logs in, runs for a set time, and saves a screenshot.
 */
package com.velnerix.parsvpnpublic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.provider.Settings;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AccountServer;
import stubserver.MapServer;

/**
 * The app's start (README): the stand-in servers run on this machine, the server address setting
 * points at them, and the launcher activity starts with its Application. Prints the screen reached
 * and writes a PNG of it. -Dparsvpn.user / -Dparsvpn.pass log in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    /** The device: its id, a network, VPN consent given and notifications allowed. */
    static void device() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps the device id the same from run to run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance leaves the type name unset, so it is set by reflection for code that reads
        // getTypeName.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // The VPN network exists but is disconnected, and Wi-Fi is the active network.
        NetworkInfo vpn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_VPN, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_VPN, vpn);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            // Any other network still lacking a name gets one: "VPN" for the VPN type, "MOBILE"
            // otherwise.
            if (info.getTypeName() == null) ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_VPN ? "VPN" : "MOBILE");
        }
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen opens.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Replaces the app's signatures with a single fixed one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
    }

    static String server() {
        // The map server needs its fixed default port. The account server takes port 0, meaning
        // any free port, and returns the port it got.
        MapServer.start(MapServer.DEFAULT_PORT);
        return "http://127.0.0.1:" + AccountServer.start(0);
    }

    @Test
    public void start() throws Exception {
        System.setProperty("parsvpn.server", server());
        device();
        if (Boolean.getBoolean("parsvpn.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        AppDriver driver = new AppDriver();
        // Binders are registered before launch, so the app's bindService calls find them. The
        // OpenVPNService binder is returned only for its START_SERVICE action.
        driver.bindable(org.strongswan.android.logic.VpnStateService.class, null);
        driver.bindable(app.openconnect.core.OpenVpnService.class, null);
        driver.bindable(com.velnerix.parsvpnpublic.mapproto.MapVpnService.class, null);
        driver.bindable(de.blinkt.openvpn.core.OpenVPNService.class, de.blinkt.openvpn.core.OpenVPNService.START_SERVICE);
        driver.launch(SplashScreenActivity.class);
        // The run time defaults to 15 seconds and can be set with -Dparsvpn.seconds.
        long seconds = Long.getLong("parsvpn.seconds", 15);
        String user = System.getProperty("parsvpn.user");
        // Logs in only if a user is given and the login screen shows up within the run time.
        if (user != null && driver.runUntil(a -> a instanceof LoginActivity, seconds * 1000)) {
            Activity login = driver.current;
            ((EditText) login.findViewById(R.id.textUserName)).setText(user);
            ((EditText) login.findViewById(R.id.textPassword)).setText(System.getProperty("parsvpn.pass", ""));
            login.findViewById(R.id.btnLogin).performClick();
        }
        // The condition never holds, so this always runs the full time before the screenshot.
        driver.runUntil(a -> false, seconds * 1000);
        // The path is relative to the working directory.
        File png = driver.screenshot(new File("target/screen.png"));
        System.out.println("Screen reached: " + driver.current.getClass().getSimpleName() + " (" + png.getPath() + ")");
        AccountServer.stop();
        MapServer.stop();
    }
}
