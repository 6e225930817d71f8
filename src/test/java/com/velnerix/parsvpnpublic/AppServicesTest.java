package com.velnerix.parsvpnpublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import stubserver.AccountServer;

/** The application's crash reports and the AccountChecker and VpnKillerService services. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    Application app;
    AppDriver driver;

    @Before
    public void setUp() {
        AppConfig.instance = null;
        // Only the account server: MapServer's fixed port may be taken by another run.
        System.setProperty("parsvpn.server", "http://127.0.0.1:" + AccountServer.start(0));
        AppStart.device();
        AccountServer.crashReports.clear();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().clear().commit();
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        AccountServer.stop();
        System.clearProperty("parsvpn.server");
    }

    /** An uncaught exception on an app thread is reported to the server, then passed on; also when the server is down. */
    @Test
    public void uncaughtExceptionIsReportedThenChained() throws Exception {
        MyVPNApplication application = (MyVPNApplication) app;
        assertSame(application, Thread.getDefaultUncaughtExceptionHandler());
        List<Throwable> chained = Collections.synchronizedList(new ArrayList<>());
        application.defaultHandler = (t, e) -> chained.add(e); // instead of the process-ending one
        driver.launch(SplashScreenActivity.class);

        MyVPNApplication.crashHandlingPending = true;
        new Thread(() -> { throw new IllegalStateException("boom-crash"); }).start();
        assertTrue(driver.runUntil(a -> chained.size() == 1, 5000));
        assertEquals("boom-crash", chained.get(0).getMessage());
        assertEquals(1, AccountServer.crashReports.size());
        String report = AccountServer.crashReports.get(0);
        assertTrue(report, report.contains("boom-crash") && report.contains("\"crashId\"") && report.contains("\"deviceId\""));

        // Server unreachable: the report is lost but the crashing thread still goes on to the previous handler.
        AccountServer.stop();
        MyVPNApplication.crashHandlingPending = true;
        new Thread(() -> { throw new IllegalStateException("second"); }).start();
        assertTrue(driver.runUntil(a -> chained.size() == 2, 5000));
        assertEquals(1, AccountServer.crashReports.size());
    }

    /** A countdown of 3 seconds runs in the foreground, ignores a restart, and at zero marks the account finished and stops. */
    @Test
    public void accountCheckerCountsDownToExpiry() throws Exception {
        AppConfig.getInstance(app).configPrefs.edit().putInt("expire_sec", 3600).commit();
        driver.launch(LoginActivity.class);
        app.startService(new Intent(app, AccountChecker.class).putExtra("expire_sec", 3));
        driver.follow();
        AccountChecker checker = (AccountChecker) driver.services.get(AccountChecker.class.getName());
        ShadowService shadow = shadowOf(checker);
        assertEquals(3, checker.remainingSeconds);
        assertNotNull(shadow.getLastForegroundNotification());

        app.startService(new Intent(app, AccountChecker.class).putExtra("expire_sec", 100));
        assertTrue(driver.runUntil(a -> checker.remainingSeconds == 2, 3000));

        assertTrue(driver.runUntil(a -> shadow.isStoppedBySelf(), 5000));
        assertEquals(0, checker.remainingSeconds);
        assertEquals(-1, AppConfig.getInstance(app).configPrefs.getInt("expire_sec", 0));
        assertTrue(shadow.isForegroundStopped());
    }

    /** The killer stops every VPN engine and itself, but leaves the engines alone while reconnecting. */
    @Test
    public void vpnKillerStopsEngines() throws Exception {
        app.startService(new Intent(app, VpnKillerService.class));
        driver.follow();
        List<String> stopped = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStoppedService()) != null) stopped.add(next.getComponent().getClassName());
        assertTrue(stopped.toString(), stopped.containsAll(List.of(app.openconnect.core.OpenVpnService.class.getName(),
                de.blinkt.openvpn.core.OpenVPNService.class.getName(), dev.dev7.lib.v2ray.services.V2rayVPNService.class.getName(),
                com.velnerix.parsvpnpublic.mapproto.MapVpnService.class.getName(),
                org.strongswan.android.logic.CharonVpnService.class.getName())));
        assertTrue(shadowOf(driver.services.get(VpnKillerService.class.getName())).isStoppedBySelf());

        AppConfig.getInstance(app).configPrefs.edit().putBoolean("is_reconnecting", true).commit();
        app.startService(new Intent(app, VpnKillerService.class));
        driver.follow();
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
