package profiles;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One OpenConnect profile, kept in its own preferences file ("profile-<uuid>"). The name is the
 * key AppBootstrap.profileName made for it; the UUID is stored in the same file the first time,
 * so a file always gives the same profile.
 */
public final class ProfileRecord {
    public static final String KEY_UUID = "profile_uuid";
    public static final String KEY_NAME = "profile_name";
    public static final String KEY_SERVER_ADDRESS = "server_address";

    public final SharedPreferences prefs;
    public final UUID uuid;
    public final String name;
    public final String serverAddress;

    public ProfileRecord(SharedPreferences prefs, String name) {
        this.prefs = prefs;
        this.name = name;
        String storedUuid = prefs.getString(KEY_UUID, null);
        this.uuid = storedUuid == null ? UUID.randomUUID() : UUID.fromString(storedUuid);
        this.serverAddress = prefs.getString(KEY_SERVER_ADDRESS, "");
        prefs.edit().putString(KEY_UUID, uuid.toString()).putString(KEY_NAME, name).commit();
    }
}
