package status;

/**
 * The state of an OpenConnect session as OpenConnectHelper reports it to the screen. The order of
 * the constants matters: StateSwitchMap maps their ordinals by number.
 */
public enum ConnectionStatus {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
