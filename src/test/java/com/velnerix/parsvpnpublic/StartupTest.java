/*
 * Starts the app from the splash screen against the account server and asserts where it ends: the
 * main screen, the login screen, an error alert that closes the app when dismissed, or the update
 * screen. start sets the server URL as a system property, optionally stores credentials in
 * "app_config", registers the bindable services and launches the splash. The static appLocked and
 * updateRequired switches and the recorded requests of AccountServer are reset in setUp, and
 * tearDown resets the switches and the property again, so each test sets only what it needs.
 * assertDismissExits traps System.exit with a SecurityManager so that the exit code can be checked
 * without ending the JVM.
 */
package com.velnerix.parsvpnpublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.velnerix.parsvpnpublic.updater.UpdateActivity;

import stubserver.AccountServer;

/** Splash start against the stand-in account server and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppConfig.instance = null;
        AccountServer.appLocked = null;
        AccountServer.updateRequired = null;
        // Cleared so that request counts and request contents come only from this test.
        AccountServer.requests.clear();
        AppStart.device();
    }

    @After
    public void tearDown() {
        AccountServer.stop();
        AccountServer.appLocked = null;
        AccountServer.updateRequired = null;
        System.clearProperty("parsvpn.server");
    }

    private SharedPreferences config() {
        // The same preference file the app reads stored credentials from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /** Starts the app from the launcher screen with these stored credentials (null: none). */
    private void start(String server, String user, String pass) throws Exception {
        System.setProperty("parsvpn.server", server);
        // A null user stores nothing, so the app starts with no credentials.
        if (user != null) config().edit().putString("USERNAME", user).putString("PASSWORD", pass).commit();
        driver.bindable(org.strongswan.android.logic.VpnStateService.class);
        driver.bindable(app.openconnect.core.OpenVpnService.class);
        driver.bindable(com.velnerix.parsvpnpublic.mapproto.MapVpnService.class);
        driver.launch(SplashScreenActivity.class);
    }

    private String liveServer() {
        return "http://127.0.0.1:" + AccountServer.start(0);
    }

    private void assertAlert(String text) throws Exception {
        // Waits for any dialog, then checks the alert text view of the current screen for both the
        // error header and the given message.
        assertTrue(driver.runUntil(a -> ShadowDialog.getLatestDialog() != null, 5000));
        TextView alert = driver.current.findViewById(R.id.alertDialog);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertTrue(alert.getText().toString().contains(driver.current.getString(R.string.alert_head_error)));
        assertTrue(alert.getText().toString().contains(text));
    }

    /** Dismissing the alert closes the app: finishAffinity, then System.exit(0) (caught here). */
    @SuppressWarnings("removal")
    private void assertDismissExits() {
        Activity shown = driver.current;
        // -1 means that exit was never reached.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is allowed, including removing the manager again in
            // finally.
            @Override public void checkPermission(java.security.Permission p) { }
            // Records the code and throws, so the exit never happens and control returns to the
            // test.
            @Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
        });
        try {
            ShadowDialog.getLatestDialog().dismiss();
            // The dismissal's posted work, which ends in the exit, runs here.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
        } finally {
            // Removed even if no exit happened, so that later tests run without the manager.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void storedCredentialsOfKnownUserReachMainScreen() throws Exception {
        start(liveServer(), "marsh", "test");
        assertTrue(driver.runUntil(a -> a instanceof MainActivity, 8000));
        // The first request the server recorded carries the stored credentials.
        assertEquals("marsh", AccountServer.requests.get(0).get("username"));
        assertEquals("test", AccountServer.requests.get(0).get("password"));
    }

    @Test
    public void unknownUserIsLoggedOutToLoginScreen() throws Exception {
        start(liveServer(), "nobody", "x");
        assertTrue(driver.runUntil(a -> a instanceof LoginActivity, 5000));
        // Both keys are removed, not just emptied.
        assertFalse(config().contains("USERNAME"));
        assertFalse(config().contains("PASSWORD"));
    }

    @Test
    public void lockedAppShowsAlertAndExitsOnDismiss() throws Exception {
        AccountServer.appLocked = true;
        start(liveServer(), "marsh", "test");
        assertAlert(RuntimeEnvironment.getApplication().getString(R.string.app_locked));
        assertTrue(driver.current instanceof SplashScreenActivity);
        assertDismissExits();
    }

    @Test
    public void serverDownShowsAlertAfterRetries() throws Exception {
        int dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes when the try block ends, so nothing listens on that port and every
            // connection to it fails.
            dead = socket.getLocalPort();
        }
        start("http://127.0.0.1:" + dead, null, null);
        assertAlert(RuntimeEnvironment.getApplication().getString(R.string.alert_host_not_respond));
        // one "Trying..." per failed server: the first address, then the next index
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(driver.current instanceof SplashScreenActivity);
        assertDismissExits();
    }

    private LoginActivity toLogin() throws Exception {
        start(liveServer(), null, null);
        assertTrue(driver.runUntil(a -> a instanceof LoginActivity, 5000));
        // Clears the splash's requests, so only the login's requests count.
        AccountServer.requests.clear();
        return (LoginActivity) driver.current;
    }

    private void logIn(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.textUserName)).setText(user);
        ((EditText) login.findViewById(R.id.textPassword)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void rightCredentialsAreStoredAndReachMainScreen() throws Exception {
        logIn(toLogin(), "marsh", "test");
        assertTrue(driver.runUntil(a -> a instanceof MainActivity, 10000));
        assertEquals("marsh", config().getString("USERNAME", ""));
        assertEquals("test", config().getString("PASSWORD", ""));
    }

    @Test
    public void emptyUsernameSendsNothingAndWrongPasswordLeavesLoginUsable() throws Exception {
        LoginActivity login = toLogin();
        // A username of spaces sends no request and puts focus back on the username field.
        logIn(login, "  ", "test");
        driver.runUntil(a -> false, 2000);
        assertTrue(AccountServer.requests.isEmpty());
        assertTrue(login.findViewById(R.id.textUserName).hasFocus());

        logIn(login, "marsh", "wrong");
        assertTrue(driver.runUntil(a -> "Error...".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Only the wrong-password attempt reached the server.
        assertEquals(1, AccountServer.requests.size());
        assertSame(login, driver.current);
        assertTrue(login.loginButton.isEnabled());
        assertEquals(View.GONE, login.loadingView.getVisibility());
        assertFalse(config().contains("USERNAME"));
    }

    @Test
    public void loginWithNoServerLeftLeavesLoginUsable() throws Exception {
        LoginActivity login = toLogin();
        AccountServer.stop();
        logIn(login, "marsh", "test");
        // Waits until the failed attempt enables the button again.
        assertTrue(driver.runUntil(a -> login.loginButton.isEnabled(), 8000));
        assertEquals("Error...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.loadingView.getVisibility());
        driver.tap(login.loginButton); // reaches the button: the next try shows the loader
        assertEquals(View.VISIBLE, login.loadingView.getVisibility());
    }

    @Test
    public void updateStatusHandsVerifiedDownloadToInstaller() throws Exception {
        AccountServer.updateRequired = true;
        start(liveServer(), "marsh", "test");
        assertTrue(driver.runUntil(a -> a instanceof UpdateActivity, 8000));
        UpdateActivity update = (UpdateActivity) driver.current;
        update.downloadButton.performClick();
        // The first intent that leaves the app is the installer's.
        assertTrue(driver.runUntil(a -> !driver.outside.isEmpty(), 8000));
        Intent install = driver.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read-permission flag bit must be set on the intent.
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The content behind the intent's URI must equal the file the server sent, byte for byte.
        try (InputStream in = update.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(AccountServer.UPDATE_FILE, in.readAllBytes());
        }

        // A file that does not match the stored hash is not kept.
        AppConfig.getInstance(update).configPrefs.edit().putString("update_file_hash", "00").commit();
        assertFalse(update.download());
        assertFalse(new File(update.getFilesDir(), UpdateActivity.FILE_NAME).exists());
    }
}
