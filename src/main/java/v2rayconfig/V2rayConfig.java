package v2rayconfig;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The V2Ray settings MainActivity.startV2rayService takes from the profile JSON. One shared object
 * (V2rayCore.config) is changed in place, so the defaults below only hold until first overwritten.
 */
public final class V2rayConfig implements Serializable {

    /** The session name shown for the VPN. */
    public String remarks = "Default";

    /** Packages that do not go through the VPN; null means every app does. */
    public ArrayList disallowedApps = null;

    /** The local socks inbound port that the tunnel hands its traffic to. */
    public int socksPort = 10808;

    /** The V2Ray server from the first outbound. */
    public String serverAddress = "";
    public int serverPort = 443;

    /** When true, policy and stats are injected into the config so traffic can be counted. */
    public boolean statsEnabled = true;

    /** The full config JSON handed to the core. */
    public String configJson = "";
}
