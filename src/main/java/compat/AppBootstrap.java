package compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.io.File;
import java.util.HashMap;

import profiles.ProfileRecord;

/**
 * App-wide start-up state: the application context and the OpenConnect profiles (by UUID), loaded
 * from their "profile-<uuid>" preference files by initialize. The profile lookups and changes of
 * profiles are done under the AppBootstrap class lock.
 */
public final class AppBootstrap {
    public static final String PROFILE_PREFIX = "profile-";

    public static Context context;
    public static final HashMap<String, ProfileRecord> profiles = new HashMap<>();

    private AppBootstrap() {
    }

    /** An asynchronous handler on looper: its messages are not held back by sync barriers. */
    public static Handler createMainHandler(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }

    /** Keeps the context and loads the profiles stored earlier. */
    public static synchronized void initialize(Context appContext) {
        context = appContext;
        profiles.clear();
        File[] files = new File(appContext.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (!fileName.startsWith(PROFILE_PREFIX) || !fileName.endsWith(".xml")) {
                continue;
            }
            String uuid = fileName.substring(PROFILE_PREFIX.length(), fileName.length() - ".xml".length());
            SharedPreferences prefs = appContext.getSharedPreferences(PROFILE_PREFIX + uuid, Context.MODE_PRIVATE);
            String name = prefs.getString(ProfileRecord.KEY_NAME, null);
            if (name != null) {
                profiles.put(uuid, new ProfileRecord(prefs, name));
            }
        }
    }

    /** The profile name to try for serverAddress: the address itself, then "address (1)", ... */
    public static String profileName(int index, String serverAddress) {
        return index == 0 ? serverAddress : serverAddress + " (" + index + ")";
    }

    /** The profile with this name, or null. */
    public static synchronized ProfileRecord findProfile(String name) {
        for (ProfileRecord profile : profiles.values()) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /** The profile with this UUID (as a string), or null. */
    public static synchronized ProfileRecord findProfileByUuid(String uuid) {
        for (ProfileRecord profile : profiles.values()) {
            if (profile.uuid.toString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }
}
