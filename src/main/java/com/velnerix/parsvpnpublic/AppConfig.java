/*
 * Keeps the app's settings in two SharedPreferences files behind one shared instance, with typed
 * getters and setters for login, connection, service and UI state. Some keys live in the
 * "AppPrefs" file through prefs, and others live in the "app_config" file through configPrefs and
 * userPrefs. A key must be read from the same file it was written to. JSON-valued entries such as
 * services, server cache and social links are parsed on each read. When parsing fails, the getters
 * return empty or partial results instead of throwing.
 */
package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig {
    /**
     * Set by the constructor rather than by getInstance, so any direct new AppConfig(...) also
     * replaces the shared instance.
     */
    public static AppConfig instance;
    public static AutoConnectThread autoConnectThread;
    public static String updateFileHash;
    public final SharedPreferences prefs;
    public final SharedPreferences configPrefs;
    // The settings the user keeps (night mode, traffic totals, last servers, expiry): the same
    // "app_config" file as configPrefs, so the keys written through either name meet.
    public final SharedPreferences userPrefs;
    public final static String encryptedConfigA = "6DQbIA0aC/+ha/dcgLuRXqUT6zmEEYD11ypEdczayaxqHStBFE475YrFkW3Z3okFYJ8yhyjjtsamZaN4qsHfYX7fnI/wPV3md+kn191QjHRLpcD6c6oQ4QoxJHvdlpZgspX1dIoejWkSxb5gs8MVq+nSO2bANYOX3gGy4Y2nPjanXP/ceocmiYe8manJkrzyZBxAkyZD0vsSaIwtN+cJiI5Mhl0PRFm83s+rK345UTvNw5Bh2goaXsXqRsbEyUsIl2xWCB9MNXsWVGjysXFV0EPTxUdNEpw+EWNnqdLRLas=";
    public final static String encryptedConfigB = "VI4Qwbr3Rc0+gh1qhJRXAm17YWy5lfBwIVJmP/O6VV0O9OeuRtxTggtD8GBCbYhlid6fWg1aq0b9MiC0UEe9CoOFtRtX587cmUD+KI+HjYsP1mKKi98WBMw3oKgyIIUu2KdswbizURXu16vQIcD3McuS+AMxEajvi//sdfocYLLD4wLz2dGuObZheWjNB9GX";
    public final static String configChecksum = "7941775d2fd158ec8abbb5db1bdc2f3d032f13cae43bdd2025577271e46f0609";
    /**
     * Its size caps how far the retry paths in ConnectRetryTask and LoginUiTask advance: they move
     * to index attempt+1 only while size is greater than attempt+1. With two entries, index 0
     * advances to 1, and index 1 gives up.
     */
    public final static  ArrayList<String> firstKeyList = new ArrayList<>(Arrays.asList("/h9Cx1kN1aZgA0WzcHNJM4d7lJPwBqRGjlN5/mIksKMsBEp0SYCw+yCmh4Z4RuBbHby7nFQrk7e6sBvwuPddew==", "ByuZgXoqUs+BLmHCREUwiUZueDIfAO7f6ux4nl+FNms0vFANnspD0ULtkWbgWVak"
            ));
    public final static ArrayList<String> secondKeyList = new ArrayList<>(Arrays.asList("YleqcFyswYkMJyAOXseY7Hw1Fyk23nFbTz7EZNKkNKCoJpaY92XaS1O9LOf3vbHZ", "TlGZZcDvQr/vL2hx0Cidn9dZDtBfqn5TtE0e9Vh6pdaco+ivWsk6uMCvHvWsKNSd",
            "mhu44oKe3+uD/T86fOg0yFIgOclH4VdRKWuM19fsBxAp8zG7Mp1IBEqQRFr7YDQJsmErHSe8+Dbzigl3T6l2nQ==",
            "vDdDdfHD1mHv5GewVaOhs99/Jekz+09F2hIEIulOBcmOddg13HyaeXAlL+xhGCI1",
            "cD/PpM3sxQHpnd6ZVZwNdVCq8OzfrsPGacu6ahRrv/77TC1hegUSp128+q1tQ1DJ"
    ));
    public final static String appVersion = "6.0";
    public static String updateUrl = "";


    /**
     * Registers itself as the shared instance before opening the two preference files; getInstance
     * passes the application context here.
     */
    public AppConfig(Context context) {
                instance = this;


        this.prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        this.configPrefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        this.userPrefs = this.configPrefs;



    }

    /**
     * Synchronized so two threads cannot both see null and build separate objects; the new object
     * becomes shared through the constructor's assignment.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            Log.d("appdev_AppConfig", "appdev_getInstance: new instance");
            return new AppConfig(context.getApplicationContext());
        } else {
            return instance;
        }
    }

    public boolean isUserInMain() {
        return prefs.getBoolean("user_in_main", false);
    }

    public void setUserInMain(boolean inMain) {
        prefs.edit().putBoolean("user_in_main", inMain).apply();
    }

    /**
     * The order of the result comes from the JSON array under "available_services_key", and each
     * label is looked up in the JSON object under "available_services". If either entry is
     * missing, the map is empty. If a key has no label, getString throws and the map keeps only
     * the keys read before it. Example: keys ["a","b"] with labels {"a":"A","b":"B"} give a→A,
     * then b→B.
     */
    public LinkedHashMap<String, String> getAvailableServices() {
        String labelsJson = configPrefs.getString("available_services", null);
        String keysJson = configPrefs.getString("available_services_key", null);

        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (labelsJson != null && keysJson != null) {
                JSONObject json = null;
                JSONArray arrayKey;
                try {
                    json = new JSONObject(labelsJson);
                    arrayKey = new JSONArray(keysJson);

                    for (int i = 0; i < arrayKey.length(); i++) {
                        String key = arrayKey.getString(i);
                        result.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


        }
        return result;
    }

    public String getCurrentService() {
        return prefs.getString("current_service", null);
    }

    public void setCurrentService(String service) {
        prefs.edit().putString("current_service", service).apply();
    }

    public int getLastReconnectCount() {
        return prefs.getInt("last_reconnect_count", 0);
    }

    public void setLastReconnectCount(int count) {
        prefs.edit().putInt("last_reconnect_count", count).apply();
    }

    /**
     * Written to configPrefs, where LogListenerHub reads "is_reconnecting" to decide between
     * logging a message and showing a host error.
     */
    public void setReconnecting(boolean reconnect) {
        configPrefs.edit().putBoolean("is_reconnecting", reconnect).apply();
    }

    public long getLastRecheckTime() {
        return prefs.getLong("last_recheck_time", 0);
    }

    public void setLastRecheckTime(long time) {
        prefs.edit().putLong("last_recheck_time", time).apply();
    }

    public void setCurrentServer(String serverId) {
        configPrefs.edit().putString("current_server", serverId).apply();
    }

    public long getReloadTime() {
        return prefs.getLong("reload_time", 0);
    }

    public void setReloadTime(long timeStamp) {
        prefs.edit().putLong("reload_time", timeStamp).apply();
    }

    public boolean isStart() {
        return prefs.getBoolean("is_start", false);
    }

    public void setStart(boolean isStart) {
        prefs.edit().putBoolean("is_start", isStart).apply();
    }

    /**
     * Returns an empty object both when nothing is cached (the "{}" default) and when the stored
     * text does not parse.
     */
    public JSONObject getServerDataCache() {
        try {
            String cacheStr = prefs.getString("server_data_cache", "{}");
            return new JSONObject(cacheStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Calls toString on data, so a null argument throws here.
     */
    public void setServerDataCache(JSONObject data) {
        prefs.edit().putString("server_data_cache", data.toString()).apply();
    }

    /**
     * Returns an empty string, not null, when nothing is saved; LoginClickListener writes both
     * credential keys to this file.
     */
    public String getUsername() {
        return prefs.getString("username", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setTimeHolder(long l) {
        configPrefs.edit().putLong("time_holder", l).apply();
    }

    /**
     * Decodes the JSON array under "disallowed_apps" with Gson; with nothing stored, the "[]"
     * default gives an empty list.
     */
    public ArrayList<String> getDisallowedApps() {
        ArrayList list;
        Gson gson = new Gson();
        String arrayString = prefs.getString("disallowed_apps", "[]");
        list = gson.fromJson(arrayString, new TypeToken<ArrayList<String>>(){}.getType());
        return list;
    }

    /**
     * Stores the list as JSON text, the format getDisallowedApps reads back.
     */
    public void setDisallowedApps(ArrayList<String> list) {
        Gson gson = new Gson();
        String listAppsString = gson.toJson(list);
        prefs.edit().putString("disallowed_apps", listAppsString).apply();
    }

    // Runtime flag in prefs, so the splash screen's reset (no VPN up) clears it.
    public boolean isConnected() {
        return prefs.getBoolean("is_connected", false);
    }

    public void setConnected(boolean connected) {
        prefs.edit().putBoolean("is_connected", connected).apply();
    }

    public void setConnectionStatus(int status) {
        configPrefs.edit().putInt("connection_status", status).apply();
    }

    public boolean isLanguageFa() {
        return prefs.getBoolean("language_fa", false);
    }

    public boolean isConfigPerApp() {
        return configPrefs.getBoolean("config_per_app", false);
    }

    /**
     * Copies every string value of the stored JSON object into a map; the "{}" default yields an
     * empty map, and lookups of absent keys return null.
     */
    public HashMap<String, String> getSocialsLinks() {
        String jsonString = configPrefs.getString("socials_links", "{}");
        HashMap<String, String> result = new HashMap<>();
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // Malformed JSON keeps whatever was read so far
        }
        return result;
    }
}
