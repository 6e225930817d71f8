package vpncore;

/**
 * Gets the OpenVPN engine's state reports through ServiceRegistry.
 */
public interface ServiceCallback {

    /** A new state: its name (for example "CONNECTED" or "NOPROCESS") and its level. */
    void onServiceSelected(String serviceName, ServiceInfo serviceInfo);

    /** A new connection begins, so earlier states no longer apply. */
    void onStateReset();
}
