package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import helpers.ContextUtils;

import app.compat.MultiTypeHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists each available service with its server count and the distinct flags of its servers.
 */
public class ChooseService extends BaseActivity {

    public static final int DEFAULT_INDEX = 0;
    // The request code MainActivity opens this screen with (MainClickListener).
    public static final int REQUEST_CODE = 123456;

    public JSONObject serversObj;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_service);
        this.serversObj = AppConfig.getInstance(this).getServerDataCache();
        RecyclerView recyclerView = findViewById(R.id.serviceRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Iteration follows the map's insertion order, so services appear in the order
        // getAvailableServices returns them.
        LinkedHashMap<String, String> services = AppConfig.getInstance(this).getAvailableServices();
        ArrayList<ServiceItem> serviceItems = new ArrayList<>();
        for (Map.Entry<String, String> entry : services.entrySet()) {
            String serviceName = entry.getKey();
            String serviceLabel = entry.getValue();
            ArrayList<String> flags = new ArrayList<>();
            HashMap<String, Object> serviceProps = new HashMap<>();
            try {
                JSONObject servicesJson = serversObj.getJSONObject("Services");
                // A service that is absent from the cached data is still listed, with a count of
                // 0.
                if (servicesJson.has(serviceName)){
                    JSONArray serversJsonArray = servicesJson.getJSONArray(serviceName);
                    serviceProps.put("count", serversJsonArray.length());
                    for (int i = 0; i < serversJsonArray.length(); i++) {
                        JSONObject server = serversJsonArray.getJSONObject(i);
                        // Flags are kept once each, in the order they are first seen.
                        if (!flags.contains(server.getString("Flag"))){
                            flags.add(server.getString("Flag"));
                        }
                    }
                }else {
                    serviceProps.put("count",0);
                }
            } catch (JSONException ignored) {
            }
            serviceProps.put("flags", flags);
            serviceItems.add(new ServiceItem(serviceName, serviceLabel, serviceProps));
        }
        // The adapter takes the theme mode directly, so the list follows the stored night_mode
        // setting.
        boolean nightMode = AppConfig.getInstance(this).configPrefs.getBoolean("night_mode", false);
        recyclerView.setAdapter(new ServiceListAdapter(this,nightMode, serviceItems, new handlers.ServiceItemHandler(this)));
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
