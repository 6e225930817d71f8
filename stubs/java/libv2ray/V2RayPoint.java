// Stand-in for the gomobile-bound V2Ray core library (libv2ray, AndroidLibV2rayLite), which no
// registry serves. The core point keeps the running state, checks the config, calls the app back
// through V2RayVPNServiceSupportsSet as the core does, and counts traffic (growing with time while
// running), but it opens no socket and no tunnel.
package libv2ray;

import android.os.SystemClock;
import android.util.Log;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class V2RayPoint {

    static final String TAG = "libv2ray";

    final V2RayVPNServiceSupportsSet supportSet;
    final boolean preferIPv6;

    String configureFileContent = "";
    String domainName = "";
    boolean isRunning;
    boolean statsEnabled;
    long lastUplinkQuery;
    long lastDownlinkQuery;
    Random traffic;

    V2RayPoint(V2RayVPNServiceSupportsSet supportSet, boolean preferIPv6) {
        this.supportSet = supportSet;
        this.preferIPv6 = preferIPv6;
    }

    public void setConfigureFileContent(String content) {
        this.configureFileContent = content;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    /**
     * Starts the core with the config set before. A config without "inbounds" or "outbounds" has
     * nothing to run: nothing starts, the reason is logged and an exception is thrown.
     */
    public void runLoop(boolean preferIPv6) throws Exception {
        if (isRunning) {
            throw new Exception("v2ray core is already running");
        }
        JSONObject config = new JSONObject(configureFileContent);
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null || inbounds.length() == 0) {
            Log.w(TAG, "config has no inbounds: nothing started");
            throw new Exception("config has no inbounds");
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            Log.w(TAG, "config has no outbounds: nothing started");
            throw new Exception("config has no outbounds");
        }
        // Outbound traffic is counted only when the config turns the counters on, as in the core.
        JSONObject system = config.optJSONObject("policy") == null ? null : config.optJSONObject("policy").optJSONObject("system");
        statsEnabled = config.has("stats") && system != null && system.optBoolean("statsOutboundUplink") && system.optBoolean("statsOutboundDownlink");

        supportSet.prepare();
        isRunning = true;
        long now = SystemClock.elapsedRealtime();
        lastUplinkQuery = now;
        lastDownlinkQuery = now;
        traffic = new Random(domainName.hashCode());
        Log.i(TAG, "v2ray core started for " + domainName + " with " + inbounds.length() + " inbound(s) (stand-in: no socket is opened)");
        supportSet.onEmitStatus(0, "Running");
        if (supportSet.setup(configureFileContent) != 0) {
            isRunning = false;
            Log.w(TAG, "setup of the tunnel failed: core stopped");
            throw new Exception("setup failed");
        }
    }

    public void stopLoop() throws Exception {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        Log.i(TAG, "v2ray core stopped");
        supportSet.shutdown();
        supportSet.onEmitStatus(0, "Closed");
    }

    /**
     * Bytes counted for an outbound tag and direction ("uplink" or "downlink") since the last query
     * of that direction; the counter is reset by the query, as in the core.
     */
    public long queryStats(String tag, String direct) {
        if (!isRunning || !statsEnabled) {
            return 0;
        }
        long now = SystemClock.elapsedRealtime();
        boolean uplink = "uplink".equals(direct);
        long since = now - (uplink ? lastUplinkQuery : lastDownlinkQuery);
        if (uplink) {
            lastUplinkQuery = now;
        } else {
            lastDownlinkQuery = now;
        }
        // About 4..16 KB/s up and 20..80 KB/s down.
        long perSecond = uplink ? 4000 + traffic.nextInt(12000) : 20000 + traffic.nextInt(60000);
        return perSecond * since / 1000;
    }
}
