/*
 * Holds the single V2rayConfig and downloads profiles. Each fetchProfile call starts its own named
 * worker thread, which runs the blocking GET in fetch and reads the whole body as UTF-8. The
 * result or the failure is posted back through a main-looper Handler.
 */
package v2raycore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import v2rayconfig.V2rayConfig;

/**
 * Fetches a server's profile and holds the one shared V2Ray configuration that
 * MainActivity.startV2rayService fills before the service is started.
 */
public final class V2rayCore {

    /**
     * This is a final reference to one mutable object: callers change its fields, and
     * V2rayBridge.start puts this same object into the start intent.
     */
    public static final V2rayConfig config = new V2rayConfig();

    /**
     * Fetches profileUrl with a GET on a background thread and hands the body to the callback on
     * the main thread. useCaches is passed to the connection, so false always asks the server.
     */
    public static void fetchProfile(final boolean useCaches, final String profileUrl, final ProfileCallback callback) {
        // The handler is created on the calling thread but bound to the main looper, so
        // fetchProfile also works when it is called from a worker thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String profile = fetch(profileUrl, useCaches);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProfileLoaded(profile);
                        }
                    });
                } catch (final Exception e) {
                    // Any exception from fetch, including the IOException for a non-2xx status,
                    // reaches onProfileFailed instead of ending the worker.
                    Log.e(V2rayCore.class.getSimpleName(), "fetchProfile: " + profileUrl + " failed => ", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProfileFailed(e);
                        }
                    });
                }
            }
        }, "V2rayCore-fetch").start();
    }

    static String fetch(String profileUrl, boolean useCaches) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(profileUrl).openConnection();
        try {
            connection.setUseCaches(useCaches);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            // getResponseCode sends the request; a 304 or a 404 fails here, with the code and the
            // URL in the message.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Unexpected code " + code + " for " + profileUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two reads stays whole.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // This runs after the stream is closed, on success and on every exception path.
            connection.disconnect();
        }
    }
}
