/*
 * Turns a string map into one JSON POST to the account server, then releases the thread that is
 * blocked waiting for it. The request path is rebuilt from server 0's scheme, host and port, so
 * any path or query in that URL is dropped.
 */
package tasks;

import android.util.Log;

import com.velnerix.parsvpnpublic.MyVPNApplication;
import com.velnerix.parsvpnpublic.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Background job; kind selects the role: 16 posts a crash report (data) as JSON to /crash on the
 * account server, then clears MyVPNApplication.crashHandlingPending and wakes the crashing thread
 * that waits on MyVPNApplication.lock, whether the report went out or not.
 */
public final class CrashReportSender implements Runnable {
    public final int kind;
    public final HashMap<String, String> data;

    public CrashReportSender(int kind, HashMap<String, String> data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 16:
                HttpURLConnection connection = null;
                try {
                    URL server = new URL(Utils.getServerUrl(MyVPNApplication.appContext, 0));
                    // getPort gives -1 when the URL names no port, and this constructor then uses
                    // the scheme's default port.
                    URL crashUrl = new URL(server.getProtocol(), server.getHost(), server.getPort(), "/crash");
                    byte[] body = new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) crashUrl.openConnection();
                    // Ten-second caps on connecting and on reading keep a silent server from
                    // holding the waiting thread without end.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    // Reading the status code completes the request; any code, even an error
                    // status, is only logged.
                    Log.d("marshal_CrashReportingService", "report sent: " + connection.getResponseCode());
                } catch (Exception e) {
                    Log.e("marshal_CrashReportingService", "Failed to send report", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // The flag is cleared and the waiters are notified while holding the lock, so
                    // a waiter that checks the flag in a synchronized loop cannot miss the
                    // wake-up.
                    synchronized (MyVPNApplication.lock) {
                        MyVPNApplication.crashHandlingPending = false;
                        MyVPNApplication.lock.notifyAll();
                    }
                }
                break;
        }
    }
}
