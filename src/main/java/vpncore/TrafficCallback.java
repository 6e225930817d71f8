package vpncore;

/**
 * Gets the OpenVPN engine's byte counts through ServiceRegistry: the totals of this connection
 * and what was added since the last report.
 */
public interface TrafficCallback {

    void onTraffic(long downloaded, long uploaded, long downloadDiff, long uploadDiff);
}
