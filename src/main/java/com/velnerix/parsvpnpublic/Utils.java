package com.velnerix.parsvpnpublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the app: time, the account-server address, the stored server data, locale,
 * alerts and small conversions.
 */
public final class Utils {

    // Marks a value that the app stored with its own reversible encoding (encodeConfig).
    private static final String OWN_PREFIX = "pv1:";

    // ---- time ----

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Seconds, compared with the reload time that onSuccess stores in seconds. */
    public static long getCurrentTime() {
        return currentTimeSeconds();
    }

    /** Milliseconds; MapVpnService hands it on as the connection start time. */
    public static long now() {
        return System.currentTimeMillis();
    }

    // ---- account server ----

    /**
     * Address of account server number index. The addresses come from the setting pointing at
     * this machine: system property parsvpn.server, else preference "server_address" in
     * "app_config"; several may be given comma-separated. An index past the last address gives
     * "" so the request fails and the caller's retry chain moves on to its end.
     */
    public static String getServerUrl(Context context, int index) {
        String setting = System.getProperty("parsvpn.server");
        if (setting == null || setting.trim().isEmpty()) {
            setting = context.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("server_address", "");
        }
        String[] addresses = setting.split(",");
        if (index < 0 || index >= addresses.length) {
            return "";
        }
        return addresses[index].trim();
    }

    /**
     * Stores what the splash screen needs from the answer kept in the server data cache: the
     * encoded copy LAST_DATA (used when no server answers), the expiry fields, the service ids
     * with their labels in the order they came, and the first service.
     */
    public static void applyServerData(Activity activity, AppConfig config) {
        JSONObject data = config.getServerDataCache();
        SharedPreferences.Editor editor = config.configPrefs.edit();
        editor.putString("LAST_DATA", encodeConfig(data.toString()));
        JSONObject user = data.optJSONObject("User");
        if (user != null) {
            editor.putString("EXPIRE_DATE", user.optString("ExpiryDate", ""));
            editor.putString("EXPIRE_DATE_PERSIAN", user.optString("ExpiryDatePersian", ""));
            editor.putString("expire_data", user.optString("ExpiryDate", ""));
            editor.putString("expire_data_persian", user.optString("ExpiryDatePersian", ""));
        }
        JSONObject services = data.optJSONObject("Services");
        JSONObject names = data.optJSONObject("ServiceNames");
        if (services != null) {
            JSONObject labels = new JSONObject();
            JSONArray order = new JSONArray();
            Iterator<String> keys = services.keys();
            try {
                while (keys.hasNext()) {
                    String id = keys.next();
                    order.put(id);
                    labels.put(id, names != null ? names.optString(id, id) : id);
                }
            } catch (JSONException e) {
                Log.e("Utils", "applyServerData: " + e);
            }
            editor.putString("available_services", labels.toString());
            editor.putString("available_services_key", order.toString());
            if (order.length() > 0) {
                editor.putString("first_service", order.optString(0));
            }
        }
        editor.apply();
    }

    /**
     * Logs the user out: the stored credentials, expiry and server data go, so the next start
     * opens the login screen.
     */
    public static void clearUserData(Context context) {
        AppConfig config = AppConfig.getInstance(context);
        config.configPrefs.edit()
                .remove("USERNAME").remove("PASSWORD").remove("LAST_DATA")
                .remove("EXPIRE_DATE").remove("EXPIRE_DATE_PERSIAN")
                .remove("expire_data").remove("expire_data_persian").remove("expire_sec")
                .remove("available_services").remove("available_services_key")
                .remove("LAST_SERVICE").remove("first_service")
                .apply();
        config.prefs.edit()
                .remove("username").remove("password").remove("server_data_cache")
                .remove("current_service").remove("current_server")
                .apply();
        config.setStart(false);
    }

    /** First launch: the settings a fresh install starts with. */
    public static void onFirstLaunch(Context context, int index) {
        AppConfig config = AppConfig.getInstance(context);
        config.configPrefs.edit()
                .putBoolean("config_auto_connect", true)
                .putBoolean("auto_connect", true)
                .putBoolean("config_kill_switch", false)
                .putBoolean("kill_switch", false)
                .putBoolean("config_per_app", false)
                .putString("per_apps", "[]")
                .apply();
    }

    // ---- own encoding, integrity ----

    /** The app's own reversible encoding for data it stores (LAST_DATA, cache_last_p2p_config). */
    public static String encodeConfig(String plain) {
        if (plain == null) {
            return "";
        }
        return OWN_PREFIX + Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeConfig(String encoded) {
        return decrypt(encoded);
    }

    /**
     * Reverses encodeConfig. Anything not made by encodeConfig (e.g. the built-in hidden
     * constants) is returned unchanged: no plain text is produced for it.
     */
    public static String decrypt(String encoded) {
        if (encoded == null || !encoded.startsWith(OWN_PREFIX)) {
            return encoded == null ? "" : encoded;
        }
        try {
            return new String(Base64.decode(encoded.substring(OWN_PREFIX.length()), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return encoded;
        }
    }

    /** SHA-1 of the signing certificate, as upper-case hex pairs joined by ':'. */
    public static String getFingerprint(byte[] cert) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(String.format(Locale.US, "%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** SHA-256 hex of text; identical stack traces give identical crash ids. */
    public static String computeHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    /** 1 when the device is rooted (an su binary is present), else 0. */
    public static int isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }

    // ---- locale ----

    public static void setLocale(Context context, boolean persian) {
        applyLocale(context, persian);
    }

    /** Switches the resources of context (and the default locale) to Persian or English. */
    public static void applyLocale(Context context, boolean persian) {
        Locale locale = new Locale(persian ? "fa" : "en");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    // ---- views, assets, links ----

    public static Bitmap loadAssetBitmap(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static void openUrl(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("Utils", "openUrl: " + e);
        }
    }

    /** "WIFI", "MOBILE", ... of the active network, or "none". */
    public static String getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info == null ? "none" : info.getTypeName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Days from today to expireDate ("yyyy-MM-dd"), never below 0. numberOnly gives just the
     * number (MainActivity parses it); otherwise the line shown in the drawer header. An
     * unreadable date gives "0" / "-".
     */
    public static String getRemainingDays(Context context, String expireDate, Boolean numberOnly) {
        long days;
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expireDate);
            long diff = end.getTime() - System.currentTimeMillis();
            days = Math.max(0L, (long) Math.ceil(diff / 86400000.0));
        } catch (ParseException | NullPointerException e) {
            return numberOnly ? "0" : "-";
        }
        if (numberOnly) {
            return String.valueOf(days);
        }
        return context.getString(R.string.remaining_days, days);
    }

    /**
     * Alert of kind type ("error", "warning", "success") with head and message; callback runs
     * when it is dismissed. root is the screen's alert view (R.id.alertDialog), which shows the
     * message too while the dialog is up; it may be null.
     */
    public void showAlert(Activity activity, View root, String type, String head, String message, DismissCallback callback) {
        if (activity.isFinishing()) {
            return;
        }
        if (root instanceof TextView) {
            ((TextView) root).setText(head + ": " + message);
            root.setVisibility(View.VISIBLE);
        }
        int icon = "success".equals(type) ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(head)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DismissListener(callback));
        dialog.show();
    }

    /** Dialog whose button runs onButton (e.g. opening the renew page); it may be null. */
    public void showDialog(Activity activity, View root, String type, String head, String message, final Runnable onButton) {
        if (activity.isFinishing()) {
            return;
        }
        int icon = "success".equals(type) ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert;
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(head)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        if (onButton != null) {
                            onButton.run();
                        }
                    }
                })
                .show();
    }
}
