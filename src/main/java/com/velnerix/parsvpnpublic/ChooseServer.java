package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import helpers.ContextUtils;

import app.compat.MultiTypeHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the servers of the current service from the cached server data, with a search box above
 * them.
 */
public class ChooseServer extends BaseActivity {

    public static final int DEFAULT_INDEX = 0;

    public TextView notfoundMessage;
    public ServerAdapter adapter;
    public ArrayList servers;

    public final void onCreate(Bundle savedInstanceState) {

        final int serverPosition;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_server);
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final SearchView searchView = findViewById(R.id.filter_rows);
        this.notfoundMessage = findViewById(R.id.notfound);

        // Saved list position, or 0 when nothing is stored. It is passed to recyclerView.scrollToPosition once
        // the adapter is attached.
        serverPosition =  AppConfig.getInstance(this).configPrefs.getInt("server_pos", DEFAULT_INDEX);

        searchView.setOnQueryTextListener(new MultiTypeHolder(5, this));

        ArrayList serversList = new ArrayList();
        this.servers = serversList;

       try {
            // The "V2ray" service reads its servers from the "s_5" array. Every other service uses
            // its own name as the key.
            JSONArray serversJsonArray = AppConfig.getInstance(this).getServerDataCache().getJSONObject("Services").getJSONArray(AppConfig.getInstance(this).getCurrentService().equals("V2ray") ? "s_5" : AppConfig.getInstance(this).getCurrentService());
            String addressKey = "ProfileUrl";
            // Services s_2 and s_7 keep their endpoint under "Address" and all others under
            // "ProfileUrl".
            if (AppConfig.getInstance(this).getCurrentService().equals("s_2") || AppConfig.getInstance(this).getCurrentService().equals("s_7")) {
                addressKey = "Address";
            }
            String currentService = AppConfig.getInstance(this).getCurrentService();
            for (int i = 0; i < serversJsonArray.length(); i++) {
                JSONObject server = serversJsonArray.getJSONObject(i);
                // A server without a fingerprint gets "random".
                String fingerPrint = server.optString("FingerPrint", "random");
                String cdn = server.optString("cdn","");
                // A JSON null comes back from optString as the text "null". It is treated like a
                // missing cdn.
                if (cdn.equals("null")){
                    cdn = "";
                }
                this.servers.add(new ServerItem( server.getString("ServerName"), server.getString("Flag"),cdn, server.getString(addressKey),fingerPrint));
            }
            ServerAdapter serverAdapter = new ServerAdapter(this, this.servers, new androidx.appcompat.widget.ListHost(this,currentService,14));
            this.adapter = serverAdapter;
            recyclerView.setAdapter(serverAdapter);
           // Any JSONException, from a missing "Services" key, array or required field, skips this
           // point, so no adapter is attached and the list stays empty.
           recyclerView.scrollToPosition(serverPosition);
        } catch (JSONException ignored) {
        }
    }

    public final void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    public final void attachBaseContext(Context newBase) {
        if (newBase != null) {
            newBase = ContextUtils.applyLocale(newBase, AppConfig.getInstance(newBase).isLanguageFa());
        }
        super.attachBaseContext(newBase);
    }
}
