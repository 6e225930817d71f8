package vpncore;

/**
 * Gets the OpenVPN engine's state reports through ServiceRegistry.
 */
public interface StateListener {

    /** A new state: its name (for example "CONNECTED" or "NOPROCESS") and its level. */
    void onStateChanged(String state, StateLevel level);

    /** A new connection begins, so earlier states no longer apply. */
    void onStateReset();
}
