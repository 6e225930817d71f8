package vpncore;

import java.util.LinkedList;

/**
 * Hands the OpenVPN engine's state and traffic reports to the registered callbacks. The last state
 * and byte counts are kept, so a callback that registers later gets them at once.
 */
public final class ServiceRegistry {

    /** State callbacks. Guarded by the ServiceRegistry class lock. */
    public static final LinkedList<StateListener> stateListeners = new LinkedList<>();

    static final LinkedList<TrafficCallback> trafficListeners = new LinkedList<>();

    /** null until the engine reports its first state. */
    static String lastState = null;
    static StateLevel lastLevel = StateLevel.NOT_CONNECTED;

    static long lastDownloaded = 0;
    static long lastUploaded = 0;

    public static synchronized void register(TrafficCallback callback) {
        if (!trafficListeners.contains(callback)) {
            trafficListeners.add(callback);
        }
        callback.onTraffic(lastDownloaded, lastUploaded, 0, 0);
    }

    public static synchronized void unregister(TrafficCallback callback) {
        trafficListeners.remove(callback);
    }

    public static synchronized void registerStateListener(StateListener callback) {
        if (!stateListeners.contains(callback)) {
            stateListeners.add(callback);
        }
        if (lastState != null) {
            callback.onStateChanged(lastState, lastLevel);
        }
    }

    /** A new connection begins: the byte counts start again from zero. */
    public static synchronized void resetState() {
        lastDownloaded = 0;
        lastUploaded = 0;
        for (StateListener callback : new LinkedList<>(stateListeners)) {
            callback.onStateReset();
        }
    }

    public static synchronized void updateState(String state, StateLevel level) {
        lastState = state;
        lastLevel = level;
        // With no connection there are no byte counts to hand to a later callback.
        if (level == StateLevel.NOT_CONNECTED) {
            lastDownloaded = 0;
            lastUploaded = 0;
        }
        for (StateListener callback : new LinkedList<>(stateListeners)) {
            callback.onStateChanged(state, level);
        }
    }

    /** downloaded and uploaded are this connection's totals; the diffs are taken from the last report. */
    public static synchronized void updateTraffic(long downloaded, long uploaded) {
        long downloadDiff = downloaded - lastDownloaded;
        long uploadDiff = uploaded - lastUploaded;
        lastDownloaded = downloaded;
        lastUploaded = uploaded;
        for (TrafficCallback callback : new LinkedList<>(trafficListeners)) {
            callback.onTraffic(downloaded, uploaded, downloadDiff, uploadDiff);
        }
    }
}
