package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnerix.parsvpnpublic.AppConfig;
import com.velnerix.parsvpnpublic.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.compat.MultiTypeHolder;
import bytes.ByteSource;
import http.HttpResponse;
import http.SourceBody;

/**
 * The account request. On a background thread it POSTs to <server>/api/account a JSON body
 * {"username","password","device_id","app_version"} taken from AppConfig.prefs (where the splash
 * and login screens put them) and the app version. The HTTP outcome goes through
 * MultiTypeHolder's HttpCallback role, which hands the body text to onStatus; that text is parsed
 * here and passed to callback.onSuccess. A transport error, a non-2xx answer or a body that is not
 * JSON goes to callback.onFailure. Both are delivered on the main thread (the callers start
 * screens from onSuccess).
 */
public final class ApiClient {

    public static final String PATH = "/api/account";
    public static final int TIMEOUT_MS = 10000;

    private ApiClient() {
    }

    public static void sendRequest(Context context, final String url, final ResponseCallback callback) {
        AppConfig config = AppConfig.getInstance(context);
        final JSONObject body = new JSONObject();
        try {
            body.put("username", config.getUsername());
            body.put("password", config.getPassword());
            body.put("device_id", config.prefs.getString("device_id", ""));
            body.put("app_version", AppConfig.appVersion);
        } catch (JSONException e) {
            new BodyParser(callback).onFailure(e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(url, body, callback);
            }
        }, "ApiClient").start();
    }

    static void execute(String url, JSONObject body, final ResponseCallback callback) {
        MultiTypeHolder httpCallback = new MultiTypeHolder(16, new BodyParser(callback));
        HttpURLConnection connection = null;
        try {
            if (url == null || url.isEmpty()) {
                throw new IOException("no server address");
            }
            connection = (HttpURLConnection) new URL(url + PATH).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                in = new java.io.ByteArrayInputStream(new byte[0]);
            }
            HttpResponse response = new HttpResponse(code, connection.getResponseMessage(),
                    new SourceBody(connection.getContentType(), new ByteSource(in)));
            httpCallback.onHttpResponse(response);
        } catch (IOException e) {
            Log.d("ApiClient", "request failed: " + e);
            httpCallback.onHttpFailure(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Turns the body text that arrives through onStatus into the JSON the caller reads. */
    static final class BodyParser implements ResponseCallback {
        final ResponseCallback callback;

        BodyParser(ResponseCallback callback) {
            this.callback = callback;
        }

        final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void onSuccess(final JSONObject response) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(response);
                }
            });
        }

        @Override
        public void onFailure(final Exception e) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
        }

        @Override
        public void onStatus(String message) {
            JSONObject json;
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                onFailure(e);
                return;
            }
            onSuccess(json);
        }
    }
}
