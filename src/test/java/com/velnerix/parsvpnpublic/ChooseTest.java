/*
 * Logs in through the splash and login screens against a local account server, then picks a
 * service and a filtered server from the main screen. It checks the list contents and the choice
 * saved in AppConfig. Each picker is its own activity. back passes its result to MainActivity by
 * hand, because AppDriver does not deliver activity results.
 */
package com.velnerix.parsvpnpublic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountServer;

/** Picking a service and a server from the main screen (marsh/test). */
@RunWith(RobolectricTestRunner.class)
public class ChooseTest {
    private final AppDriver driver = new AppDriver();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Drops the cached AppConfig so it is rebuilt for this run.
        AppConfig.instance = null;
        // MapServer (fixed port, MAP only) is not needed here.
        System.setProperty("parsvpn.server", "http://127.0.0.1:" + AccountServer.start(0));
        AppStart.device();
        driver.bindable(org.strongswan.android.logic.VpnStateService.class);
        driver.bindable(app.openconnect.core.OpenVpnService.class);
        driver.bindable(com.velnerix.parsvpnpublic.mapproto.MapVpnService.class);
        driver.launch(SplashScreenActivity.class);
        // Each screen has 8000 ms to appear.
        assertTrue(driver.runUntil(a -> a instanceof LoginActivity, 8000));
        Activity login = driver.current;
        ((EditText) login.findViewById(R.id.textUserName)).setText("marsh");
        ((EditText) login.findViewById(R.id.textPassword)).setText("test");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(driver.runUntil(a -> a instanceof MainActivity, 8000));
        main = (MainActivity) driver.current;
    }

    @After
    public void stop() {
        AccountServer.stop();
    }

    /** Opens the picker behind a main-screen row; returns it once its list has rows. */
    private Activity open(int row, Class<?> screen, int list) throws Exception {
        main.findViewById(row).performClick();
        // Waits for both the picker and at least one laid-out row, so
        // findViewHolderForAdapterPosition finds the rows afterwards.
        assertTrue(driver.runUntil(a -> screen.isInstance(a)
                && ((RecyclerView) a.findViewById(list)).getChildCount() > 0, 5000));
        return driver.current;
    }

    /** Hands the finished picker's result to MainActivity as Android does. */
    private void back(Activity picker) throws Exception {
        // The picker must have finished itself, which is when its result is set.
        assertTrue(picker.isFinishing());
        // Passes the picker's own starting intent, which lets the shadow match the result to
        // main's request.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // follow never switches back to an existing activity, so current is reset by hand.
        driver.current = main;
        driver.runUntil(a -> false, 300);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void pickServiceThenFilteredServer() throws Exception {
        Activity choose = open(R.id.choose_service_row, ChooseService.class, R.id.serviceRecycleView);
        RecyclerView services = choose.findViewById(R.id.serviceRecycleView);
        String[] labels = {"OpenVPN", "Cisco", "V2Ray", "MAP", "IKEv2"};
        // Each count is the number of distinct countries, which is also the number of flag views
        // in the row.
        int[] counts = {2, 1, 2, 1, 1};
        assertEquals(labels.length, services.getAdapter().getItemCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], text(services, i, R.id.serviceName));
            assertEquals(choose.getString(R.string.choose_service_count, counts[i]), text(services, i, R.id.serviceCount));
            LinearLayout flags = services.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.serversList);
            assertEquals(counts[i], flags.getChildCount()); // one flag per distinct country
        }
        // The third row is picked, and main stores it as "s_5", not as its index.
        services.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.serviceHolder).performClick();
        back(choose);
        assertEquals("s_5", AppConfig.getInstance(main).getCurrentService());
        assertEquals("V2Ray", main.serviceName.getText().toString());

        Activity pick = open(R.id.choose_server_row, ChooseServer.class, R.id.recycler_view);
        RecyclerView servers = pick.findViewById(R.id.recycler_view);
        View notFound = pick.findViewById(R.id.notfound);
        SearchView search = pick.findViewById(R.id.filter_rows);
        // The unfiltered list has two servers, matching that service's count of 2.
        assertEquals(2, servers.getAdapter().getItemCount());
        search.setQuery("zz", false);
        assertEquals(0, servers.getAdapter().getItemCount());
        // A query that matches nothing empties the list at once and shows the not-found view.
        assertEquals(View.VISIBLE, notFound.getVisibility());
        search.setQuery("NETHER", false);
        // The 300 ms run comes before the check.
        driver.runUntil(a -> false, 300);
        assertEquals(1, servers.getAdapter().getItemCount());
        assertEquals(View.GONE, notFound.getVisibility());
        // The upper-case query still matches "Netherlands V2", so matching ignores case.
        assertEquals("Netherlands V2", text(servers, 0, R.id.server_item_name));
        servers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.server_container).performClick();
        driver.runUntil(a -> pick.isFinishing(), 2000);
        // The result carries the server's flag key.
        assertEquals("nl", shadowOf(pick).getResultIntent().getStringExtra("server_img"));
        back(pick);

        assertEquals("Netherlands V2", main.serverTitle.getText().toString());
        AppConfig config = AppConfig.getInstance(main);
        String chosen = config.configPrefs.getString("current_server", "");
        assertTrue(chosen, chosen.endsWith("/profiles/v2ray-nl.json"));
        // The same address is stored per service under a key prefixed with the service id.
        assertEquals(chosen, config.userPrefs.getString("s_5_LAST_SERVER_ADDRESS", ""));
        // The stored position is 1, even though the row clicked was at filtered index 0.
        assertEquals(1, config.configPrefs.getInt("server_pos", -1));
        assertEquals("chrome", config.userPrefs.getString("fingerprint", ""));
    }
}
