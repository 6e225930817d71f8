package vpncore;

/**
 * The level of an OpenVPN engine state: whether the tunnel is up, on its way, or down.
 */
public enum StateLevel {
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED
}
