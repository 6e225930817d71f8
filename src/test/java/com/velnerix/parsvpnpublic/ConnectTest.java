/*
 * Drives the app end to end under Robolectric: each test signs in through the splash and login
 * screens, picks a service with choose, presses the power button with power, and polls the main
 * screen's texts through driver.runUntil until the expected state shows. ShadowBuilder takes over
 * the VpnService.Builder calls that cannot run on the JVM and records the addresses, DNS servers
 * and excluded packages in its static seen list, which signIn empties before each test.
 * stopServers pauses the screen, destroys every service the driver created, interrupts the
 * auto-connect thread and stops both servers, so that nothing from one test keeps reporting into
 * the next. Within a test, choose must come before power, because power starts whichever service
 * was stored last.
 */
package com.velnerix.parsvpnpublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileSource;

import app.openconnect.core.OpenVpnService;
import v2raymanager.V2rayCoreManager;
import vpncore.ServiceRegistry;
import stubserver.AccountServer;
import stubserver.MapServer;

/** Connect and disconnect from the main screen for each protocol, and their error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectTest.ShadowBuilder.class)
public class ConnectTest {
    /**
     * Drives activities and services for every test: launch, runUntil with a predicate and a
     * limit, current screen, and a map of created services keyed by class name.
     */
    AppDriver driver;
    MainActivity main;

    /** No InetAddress.parseNumericAddress, system package manager or tun device on the JVM: numeric forms, the app's package manager, a temp file as the interface. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Static, so it collects what every shadowed builder receives; it holds only this test's
         * values because signIn clears it.
         */
        static final List<String> seen = new ArrayList<>();
        /**
         * The builder being shadowed; each call is passed on to its InetAddress overload.
         */
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws Exception {
            seen.add(address);
            return real.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
            return real.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws Exception {
            // Recorded so that the test can check that both DNS servers of the map server were
            // applied.
            seen.add(address);
            return real.addDnsServer(InetAddress.getByName(address));
        }

        /** The device's own package check, through the app's package manager. */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws Exception {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so an unknown name fails here and is never added to seen; the app's own package
            // passes.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            seen.add(packageName);
            // Returns the builder without excluding anything, because only the package check and
            // the record matter here.
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A temporary file opened read-write serves as the interface descriptor, and
            // deleteOnExit removes it when the JVM ends.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Before
    public void signIn() throws Exception {
        // Clears the singletons so that neither config nor log listeners from an earlier test
        // carry over.
        AppConfig.instance = null;
        LogListenerHub.instance = null;
        ShadowBuilder.seen.clear();
        // Points the app at the server address that AppStart.server() gives before the splash
        // reads it.
        System.setProperty("parsvpn.server", AppStart.server());
        AppStart.device();
        driver = new AppDriver();
        driver.bindable(org.strongswan.android.logic.VpnStateService.class, null);
        driver.bindable(app.openconnect.core.OpenVpnService.class, null);
        driver.bindable(com.velnerix.parsvpnpublic.mapproto.MapVpnService.class, null);
        driver.bindable(de.blinkt.openvpn.core.OpenVPNService.class, de.blinkt.openvpn.core.OpenVPNService.START_SERVICE);
        driver.launch(SplashScreenActivity.class);
        // Without stored credentials the splash ends on the login screen, and the test fills that
        // screen in.
        assertTrue(driver.runUntil(a -> a instanceof LoginActivity, 8000));
        Activity login = driver.current;
        ((EditText) login.findViewById(R.id.textUserName)).setText("marsh");
        ((EditText) login.findViewById(R.id.textPassword)).setText("test");
        // A correct login leads to MainActivity, which every test then drives.
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(driver.runUntil(a -> a instanceof MainActivity, 8000));
        main = (MainActivity) driver.current;
    }

    @After
    public void stopServers() {
        // Nothing of this test reports into the next: the screen pauses, the engines and the auto-connect thread stop.
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).pause();
        // Calls onDestroy on each service the driver created so that its engine stops.
        driver.services.values().forEach(android.app.Service::onDestroy);
        if (AppConfig.autoConnectThread != null) AppConfig.autoConnectThread.interrupt();
        AccountServer.stop();
        MapServer.stop();
    }

    /** ChooseService's result, stored and returned as it does. */
    void choose(String service) {
        // Stores the service first, then hands MainActivity the same result ChooseService returns,
        // with the service id as both "service" and "title".
        AppConfig.getInstance(main).setCurrentService(service);
        main.onActivityResult(ChooseService.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("service", service).putExtra("title", service));
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean connected(Activity a) {
        // The activity argument is ignored; it is there only so that the method fits runUntil as a
        // predicate.
        return text(R.id.powerBtnStatus).equals(main.getString(R.string.btn_status_value_on));
    }

    void power() {
        main.findViewById(R.id.powerOnOff).performClick();
    }

    @Test
    public void eachProtocolConnectsAndDisconnects() throws Exception {
        // All five services run in turn in one session; each one is connected and disconnected
        // before the next is chosen.
        for (String service : new String[] {"s_5", "s_1", "s_2", "s_7", "s_6"}) {
            choose(service);
            if (service.equals("s_6")) { // per-app: an uninstalled package is skipped, the rest still apply
                // Turns per-app on with a disallowed list of one missing package and the app
                // itself; ShadowBuilder rejects the missing one, and the test expects the app's
                // package to be applied anyway.
                main.appConfig.configPrefs.edit().putBoolean("config_per_app", true).apply();
                main.appConfig.setDisallowedApps(new ArrayList<>(List.of("gone.example", main.getPackageName())));
            }
            // Saved before connecting, so that later checks can tell whether the traffic text
            // changed.
            String down = text(R.id.downloadTraffic);
            power();
            assertTrue(service + " connects", driver.runUntil(this::connected, 8000));
            // The pattern matches "" or "00:00:00", so the wait ends only once the timer shows
            // some other value.
            assertTrue(service + " timer runs", driver.runUntil(a -> !text(R.id.connectionTime).matches("(00:00:00)?"), 5000));
            if (service.equals("s_5")) {
                assertTrue("s_5 traffic", driver.runUntil(a -> !text(R.id.downloadTraffic).equals(down), 5000));
                // Reconnects, then lets a full second run (the predicate never holds) before
                // checking that the V2Ray core point is running again.
                main.tryReconnect();
                driver.runUntil(a -> false, 1000);
                assertTrue("s_5 reconnects", V2rayCoreManager.getInstance().controller.point.getIsRunning());
            }
            if (service.equals("s_1")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // traffic accrues, shown after the stop
            if (service.equals("s_6")) {
                // The seen list is the failure message, so a miss shows exactly what the builder
                // received.
                assertTrue(ShadowBuilder.seen.toString(), ShadowBuilder.seen.containsAll(List.of(MapServer.ADDRESS, MapServer.DNS[0], MapServer.DNS[1], main.getPackageName())));
            }
            power();
            // A predicate that never holds makes runUntil run for the whole limit.
            driver.runUntil(a -> false, 300); // let posted stop work run
            assertEquals(service, main.getString(R.string.btn_status_value_diss), text(R.id.powerBtnStatus));
            assertEquals(service, "00:00:00", text(R.id.connectionTime));
            if (service.equals("s_1")) assertNotEquals("s_1 traffic", down, text(R.id.downloadTraffic));
        }
    }

    @Test
    public void sessionTrafficIsStoredOnceAcrossAPause() throws Exception {
        long[] engine = new long[2];
        // Keeps the last totals that the engine reports through the registry callback; the two
        // per-step differences are ignored.
        ServiceRegistry.register((down, up, downDiff, upDiff) -> { engine[0] = down; engine[1] = up; });
        choose("s_1");
        power();
        assertTrue(driver.runUntil(this::connected, 8000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        power();
        driver.runUntil(a -> false, 300);
        // TRAFFIC_DOWN and TRAFFIC_UP are stored as strings, so the engine totals are compared in
        // string form.
        assertEquals(String.valueOf(engine[0]), main.appConfig.userPrefs.getString("TRAFFIC_DOWN", "0"));
        assertEquals(String.valueOf(engine[1]), main.appConfig.userPrefs.getString("TRAFFIC_UP", "0"));
    }

    @Test
    public void errorPaths() throws Exception {
        // s_5 without "inbounds": no V2Ray service starts, the log says why.
        choose("s_5");
        ShadowLog.clear();
        // The path is relative to the directory the tests run in.
        main.startV2rayService(new String(Files.readAllBytes(Paths.get("stubs/server/profiles/v2ray-noinbounds.json"))));
        driver.runUntil(a -> false, 500);
        // Services are keyed by class name, so the missing key means the V2Ray VPN service was
        // never created.
        assertFalse(driver.services.containsKey("dev.dev7.lib.v2ray.services.V2rayVPNService"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("can`t find inbound")));

        // IKEv2: one stored profile, written over on the next connect.
        choose("s_7");
        // The id under which the app stores its one profile.
        UUID id = UUID.fromString("57632de2-3112-4061-9358-6b478ef6d092");
        for (int round = 0; round < 2; round++) {
            power();
            assertTrue(driver.runUntil(this::connected, 8000));
            power();
            VpnProfileSource source = new VpnProfileSource(main).open();
            VpnProfile stored = source.getVpnProfile(id);
            assertEquals("127.0.0.1", stored.getGateway());
            stored.setGateway("old.example");
            source.updateVpnProfile(stored);
            source.close();
        }
        // Exactly one profile row after two connects.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(
                new DatabaseHelper(main).getReadableDatabase(), DatabaseHelper.TABLE_VPNPROFILE));

        // MAP with its server down: the host error ends the attempt (at once, or by the connect timeout).
        MapServer.stop();
        choose("s_6");
        power();
        driver.runUntil(a -> false, 1000);
        // Moves the clock 21 seconds past the connect, so the timeout has run out if the host
        // error did not end the attempt at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(driver.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()),
                shadowOf(dialog).getMessage().toString().startsWith("Host error"));
        assertEquals(main.getString(R.string.btn_status_value_diss), text(R.id.powerBtnStatus));
        assertFalse(connected(main));
    }

    @Test
    public void openConnectCountsPastFourteenMinutesAndComesBackAfterADrop() throws Exception {
        choose("s_2");
        power();
        assertTrue(driver.runUntil(this::connected, 8000));
        // Moves the main looper's clock 15 minutes; the fixed-width, zero-padded timer compares
        // correctly as a string, for example "00:15:00" > "00:14:59".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(text(R.id.connectionTime), text(R.id.connectionTime).compareTo("00:14:59") > 0);

        // The engine drops the session; auto-connect starts it again and the screen hears it.
        OpenVpnService engine = (OpenVpnService) driver.services.get(OpenVpnService.class.getName());
        engine.disconnect();
        // The defaults are picked so that a missing key cannot pass: first wait for true with
        // default false, then for false with default true.
        assertTrue(driver.runUntil(a -> main.appConfig.configPrefs.getBoolean("is_reconnecting", false), 20000));
        assertTrue(driver.runUntil(a -> !main.appConfig.configPrefs.getBoolean("is_reconnecting", true), 10000));
        // After the reconnect, both the engine and the screen report connected.
        assertEquals(OpenVpnService.STATE_CONNECTED, engine.getConnectionState());
        assertTrue(connected(main));
        power();
        driver.runUntil(a -> false, 300);
        assertEquals(OpenVpnService.STATE_DISCONNECTED, engine.getConnectionState());
        assertEquals(main.getString(R.string.btn_status_value_diss), text(R.id.powerBtnStatus));
    }
}
