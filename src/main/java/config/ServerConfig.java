package config;

import android.content.Context;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tunnel settings from the config text the MAP server sends after login: the lines
 * "MA-Address: ", "MA-Netmask: " and "MA-MTU: ". A missing line leaves its field null.
 */
public final class ServerConfig {
    public final Context context;
    public final Object address;
    public final Object netmask;
    public final Object mtu;

    public ServerConfig(Context context, String config) {
        this.context = context;
        this.address = find(config, "MA-Address");
        this.netmask = find(config, "MA-Netmask");
        this.mtu = find(config, "MA-MTU");
        Log.d("MarshVPN_service", "config: " + address + "/" + netmask + " mtu " + mtu);
    }

    // The value of the first line "<name>: value", trimmed.
    private static String find(String config, String name) {
        Matcher matcher = Pattern.compile(Pattern.quote(name) + ":[ \\t]*([^\\r\\n]*)").matcher(config);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
