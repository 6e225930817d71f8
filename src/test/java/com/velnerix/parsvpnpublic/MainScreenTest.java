/*
 * Covers the main screen when the splash logs in on its own from credentials stored in the
 * "app_config" preferences. start clears both preference files, stores the credentials, starts the
 * account server on a free port and installs one extra package with a label and an icon for the
 * per-app chooser to list. The tests work through the navigation drawer's sections, found by menu
 * item through menuView: the account header and logout, the settings switches, the per-app
 * chooser, and the power button with its timer. drawerShowsEachItemWhole and texts walk the
 * drawer's view tree and fail when two texts visible above the logout button share any vertical
 * line.
 */
package com.velnerix.parsvpnpublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.*;
import android.widget.GridView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.velnerix.parsvpnpublic.perApp.PerAppActivity;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubserver.AccountServer;

/** The main screen reached from stored credentials of marsh/test through the splash. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The package start installs; the per-app test expects the chooser to list and save only this
     * one.
     */
    static final String TELEGRAM_PACKAGE = "org.telegram.messenger";
    AppDriver driver;
    MainActivity main;

    @Before
    public void start() throws Exception {
        AppConfig.instance = null;
        // AppCompat's static set of started screens outlives a test; night mode would recreate old ones.
        ((Set<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActiveDelegates")).clear();
        Application context = RuntimeEnvironment.getApplication();
        // Both files are cleared so that choices saved by an earlier test do not carry over;
        // commit writes them before the splash reads them.
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().clear()
                .putString("USERNAME", "marsh").putString("PASSWORD", "test").commit();
        // Port 0 lets the system pick a free port, and start returns the one it got, which goes
        // into the server URL.
        System.setProperty("parsvpn.server", "http://127.0.0.1:" + AccountServer.start(0));
        AppStart.device();
        PackageInfo tg = new PackageInfo();
        tg.applicationInfo = new ApplicationInfo();
        // The package and its application info carry the same name, so the package manager can
        // list it and find it by name.
        tg.packageName = tg.applicationInfo.packageName = TELEGRAM_PACKAGE;
        tg.applicationInfo.nonLocalizedLabel = "Telegram";
        shadowOf(context.getPackageManager()).installPackage(tg);
        shadowOf(context.getPackageManager()).setApplicationIcon(tg.packageName, new ColorDrawable(0));
        driver = new AppDriver();
        driver.bindable(org.strongswan.android.logic.VpnStateService.class);
        driver.bindable(app.openconnect.core.OpenVpnService.class);
        driver.bindable(com.velnerix.parsvpnpublic.mapproto.MapVpnService.class);
        driver.launch(SplashScreenActivity.class);
        // With stored credentials the splash goes straight to MainActivity, without the login
        // screen.
        assertTrue(driver.runUntil(a -> a instanceof MainActivity, 10000));
        main = (MainActivity) driver.current;
    }

    @After
    public void stop() {
        if (AppConfig.autoConnectThread != null) AppConfig.autoConnectThread.interrupt();
        // Nulled as well as interrupted, so that a later test's null check does not see this
        // test's thread.
        AppConfig.autoConnectThread = null;
        AccountServer.stop();
    }

    View menuView(int item) {
        // Each drawer section is the action view of its menu item, and the section's controls are
        // found inside it.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item).getActionView();
    }

    @Test
    public void drawerShowsAccountAndLogoutClearsUser() throws Exception {
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("marsh", text(header, R.id.profile_username));
        assertTrue(text(header, R.id.profile_expire_date).contains("1409/10/10"));
        // The expected count is worked out from today's date at run time, not fixed in the test.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2030, 12, 31));
        assertEquals(days + " days remaining", text(header, R.id.profile_days_remaining));

        // Taps where the drawer shows its last link and LOG OUT, scrolled to its end.
        drawerShowsEachItemWhole();
        driver.tap(menuView(R.id.social_menu).findViewById(R.id.website_holder));
        assertEquals("https://example.org/", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("marsh", main.appConfig.getUsername());
        // Logout empties both the username in memory and the one stored in "USERNAME".
        driver.tap(main.findViewById(R.id.logout_btn));
        assertEquals("", main.appConfig.getUsername());
        assertEquals("", main.appConfig.configPrefs.getString("USERNAME", ""));
        assertTrue(driver.runUntil(a -> a instanceof LoginActivity, 3000));
    }

    @Test
    public void settingsSwitchesStoreAndAct() throws Exception {
        View settings = menuView(R.id.switch_menu);
        SwitchCompat auto = settings.findViewById(R.id.switch_auto_connect);
        // Off leaves no thread, because stop nulled it; turning the switch on must start a live
        // thread.
        auto.setChecked(false);
        assertNull(AppConfig.autoConnectThread);
        auto.setChecked(true);
        assertTrue(AppConfig.autoConnectThread != null && AppConfig.autoConnectThread.isAlive());

        ((SwitchCompat) settings.findViewById(R.id.switch_kill_switch)).setChecked(true);
        assertTrue(main.appConfig.configPrefs.getBoolean("config_kill_switch", false));
        // The kill switch is stored and also opens the system VPN settings screen.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

        // The language switch recreates the screen in Persian.
        ((SwitchCompat) settings.findViewById(R.id.switch_change_lang)).setChecked(true);
        // Changing the language destroys this instance while the driver runs its loop.
        assertTrue(driver.runUntil(a -> main.isDestroyed(), 2000));
        // The same controller holds the recreated instance, so get() returns the new screen; it is
        // kept for the night mode step.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        main = (MainActivity) screen.get();
        assertEquals("fa", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(View.LAYOUT_DIRECTION_RTL, header.getLayoutDirection());
        // With Persian in use, the days text must hold no Latin letters.
        assertFalse(text(header, R.id.profile_days_remaining).matches(".*[A-Za-z].*"));
        drawerShowsEachItemWhole();

        // Last: night mode recreates every screen the driver keeps resumed, this one dark.
        ((SwitchCompat) menuView(R.id.switch_menu).findViewById(R.id.switch_nightmode)).setChecked(true);
        assertTrue(main.appConfig.userPrefs.getBoolean("night_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(driver.runUntil(a -> main.isDestroyed(), 2000));
        main = (MainActivity) screen.get();
        TypedValue background = new TypedValue();
        main.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // A luminance below 0.1 counts as dark, both for the theme background and for the status
        // box's color string.
        assertTrue(Color.luminance(background.data) < 0.1f);
        assertTrue(Color.luminance(Color.parseColor(main.statusBox.backgroundColor)) < 0.1f);
        // A box without the background attribute draws in its default color.
        new com.velnerix.parsvpnpublic.CustomView.CustomBoxView(main, null).draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void perAppChoiceIsSavedAndShown() throws Exception {
        View perApp = menuView(R.id.perpapp_menu);
        View choose = perApp.findViewById(R.id.choose_app);
        GridView grid = perApp.findViewById(R.id.gridView);
        ((SwitchCompat) perApp.findViewById(R.id.perapp_switch)).setChecked(true);
        assertTrue(main.appConfig.isConfigPerApp());
        assertEquals(View.VISIBLE, choose.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());

        choose.performClick();
        // Peeked, not taken, so that its intent can be answered later through receiveResult.
        var started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(9999, started.requestCode);
        assertTrue(driver.runUntil(a -> a instanceof PerAppActivity, 3000));
        PerAppActivity chooser = (PerAppActivity) driver.current;
        ((SearchView) chooser.findViewById(R.id.filter_rows)).setQuery("TELE", false);
        // The uppercase query is expected to leave exactly one row, the installed package.
        assertEquals(1, chooser.adapter.items.size());
        // Lets the list lay out its rows before the first child is clicked.
        driver.runUntil(a -> false, 300);
        RecyclerView rows = chooser.findViewById(R.id.perAppView);
        rows.getChildAt(0).performClick();
        chooser.findViewById(R.id.perpAppSaveData).performClick();
        // Selecting the row and saving stores that package as the only disallowed app.
        assertEquals(Arrays.asList(TELEGRAM_PACKAGE), AppConfig.getInstance(main).getDisallowedApps());

        // Answering the chooser's request makes the grid show the saved package.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, grid.getAdapter().getCount());

        // A second start (the device keeps its id) keeps the per-app and kill switch choices.
        ((SwitchCompat) menuView(R.id.switch_menu).findViewById(R.id.switch_kill_switch)).setChecked(true);
        driver.launch(SplashScreenActivity.class);
        // Waits for a MainActivity other than the old one, which proves the second start
        // completed.
        assertTrue(driver.runUntil(a -> a instanceof MainActivity && a != main, 10000));
        main = (MainActivity) driver.current;
        assertTrue(((SwitchCompat) menuView(R.id.perpapp_menu).findViewById(R.id.perapp_switch)).isChecked());
        assertTrue(((SwitchCompat) menuView(R.id.switch_menu).findViewById(R.id.switch_kill_switch)).isChecked());
        assertEquals(Arrays.asList(TELEGRAM_PACKAGE), main.appConfig.getDisallowedApps());
    }

    @Test
    public void powerButtonConnectsCountsAndDisconnects() throws Exception {
        View power = main.findViewById(R.id.powerOnOff);
        String connecting = main.getString(R.string.btn_status_value_connectig);
        String off = main.getString(R.string.btn_status_value_diss);

        // A second press while connecting cancels; the late profile starts nothing.
        power.performClick();
        assertEquals(connecting, status());
        power.performClick();
        assertEquals(off, status());
        // Over the whole two seconds the canceled attempt must never report connected.
        assertFalse(driver.runUntil(a -> main.appConfig.isConnected(), 2000));

        power.performClick();
        assertEquals(connecting, status());
        assertTrue(driver.runUntil(a -> main.getString(R.string.btn_status_value_on).equals(status()), 5000));
        assertTrue(driver.runUntil(a -> main.connectionTime.getText().toString().compareTo("00:00:02") >= 0, 5000));

        // Removed first, so that the containsKey check after driver.follow shows the disconnect
        // started the killer service again.
        driver.services.remove(VpnKillerService.class.getName());
        power.performClick();
        assertEquals(off, status());
        assertEquals("00:00:00", main.connectionTime.getText().toString());
        assertFalse(main.appConfig.isConnected());
        driver.follow();
        assertTrue(driver.services.containsKey(VpnKillerService.class.getName()));
    }

    /** Opens the drawer; at its top and scrolled to its end, each text above LOG OUT has a line of its own. */
    void drawerShowsEachItemWhole() throws Exception {
        // Opens the drawer without animation, so its views are placed at once.
        main.drawerLayout.openDrawer(Gravity.START, false);
        RecyclerView list = main.findViewById(com.google.android.material.R.id.design_navigation_view);
        for (int end = 0; end < 2; end++) {
            // The first pass stays at the top (end 0); the second scrolls by 10000 pixels, which
            // reaches the end.
            list.scrollBy(0, end * 10000);
            driver.runUntil(a -> false, 500);
            // A fresh list on each pass, so texts are compared only with others visible in that
            // same pass.
            texts(list, main.findViewById(R.id.logout_btn), new ArrayList<>());
        }
    }

    /** The texts under view, each on lines no other text shares. */
    static void texts(View view, View logout, List<Rect> seen) {
        Rect at = new Rect(), below = new Rect();
        // Only texts whose bottom is at or above the logout button's top are checked.
        logout.getGlobalVisibleRect(below);
        if (view instanceof ViewGroup) {
            // Recurses into every child, and all levels share the same seen list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), logout, seen);
        } else if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(at) && at.bottom <= below.top) {
            String text = ((TextView) view).getText().toString();
            // Two texts pass only if their vertical spans do not overlap; for example, a text
            // spanning 100–140 and another spanning 130–170 fail, because 100 < 170 and 140 > 130.
            for (Rect other : seen) assertTrue(text, at.top >= other.bottom || at.bottom <= other.top);
            seen.add(at);
        }
    }

    String status() {
        return main.powerStatus.getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
