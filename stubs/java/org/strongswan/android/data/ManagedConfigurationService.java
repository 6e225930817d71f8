// Stand-in for strongSwan's org.strongswan.android.data.ManagedConfigurationService (strongSwan VPN
// client for Android, served by no registry here): reads the VPN profiles and settings that a
// device administrator hands to the app as application restrictions. Only the members the app
// calls.
package org.strongswan.android.data;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ManagedConfigurationService {
    public static final String KEY_MANAGED_PROFILES = "managed_profiles";
    public static final String KEY_DEFAULT_VPN_PROFILE = "default_vpn_profile";
    public static final String PREF_DEFAULT_VPN_PROFILE = "pref_default_vpn_profile";

    /** Keys of one managed profile bundle. */
    public static final String KEY_UUID = "uuid";
    public static final String KEY_NAME = "name";
    public static final String KEY_GATEWAY = "gateway";
    public static final String KEY_VPN_TYPE = "vpn_type";
    public static final String KEY_USERNAME = "username";
    /** Base64 DER of the CA certificate the profile trusts. */
    public static final String KEY_CA_CERTIFICATE = "ca_certificate";
    /** Base64 PKCS#12 of the user's certificate and key. */
    public static final String KEY_USER_CERTIFICATE = "user_certificate";

    private final Context mContext;
    private Bundle mRestrictions = new Bundle();
    private Map<String, VpnProfile> mManagedProfiles = Collections.emptyMap();
    private Map<String, Bundle> mManagedBundles = Collections.emptyMap();

    public ManagedConfigurationService(Context context) {
        mContext = context;
    }

    /** Reads the current application restrictions and the managed profiles in them. */
    public void loadConfiguration() {
        RestrictionsManager manager = (RestrictionsManager) mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
        mRestrictions = restrictions == null ? new Bundle() : restrictions;

        Map<String, VpnProfile> profiles = new LinkedHashMap<>();
        Map<String, Bundle> bundles = new LinkedHashMap<>();
        Parcelable[] managed = mRestrictions.getParcelableArray(KEY_MANAGED_PROFILES);
        if (managed != null) {
            for (Parcelable item : managed) {
                if (!(item instanceof Bundle)) {
                    continue;
                }
                Bundle bundle = (Bundle) item;
                String uuid = bundle.getString(KEY_UUID);
                String gateway = bundle.getString(KEY_GATEWAY);
                // A profile without an id or a server cannot be used.
                if (uuid == null || gateway == null) {
                    continue;
                }
                VpnProfile profile = new VpnProfile();
                try {
                    profile.setUUID(UUID.fromString(uuid));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                profile.setName(bundle.getString(KEY_NAME, gateway));
                profile.setGateway(gateway);
                profile.setVpnType(VpnType.fromIdentifier(bundle.getString(KEY_VPN_TYPE, "")));
                profile.setUsername(bundle.getString(KEY_USERNAME));
                profiles.put(uuid, profile);
                bundles.put(uuid, bundle);
            }
        }
        mManagedProfiles = Collections.unmodifiableMap(profiles);
        mManagedBundles = Collections.unmodifiableMap(bundles);
    }

    /** Applies the managed settings: the default profile, when the administrator names one. */
    public void updateSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String defaultProfile = mRestrictions.getString(KEY_DEFAULT_VPN_PROFILE);
        if (defaultProfile != null) {
            pref.edit().putString(PREF_DEFAULT_VPN_PROFILE, defaultProfile).apply();
        }
    }

    /** Managed profiles by UUID, as of the last loadConfiguration. */
    public Map<String, VpnProfile> getManagedProfiles() {
        return mManagedProfiles;
    }

    /** The restriction bundle of each managed profile, by UUID (for the certificate managers). */
    public Map<String, Bundle> getManagedProfileBundles() {
        return mManagedBundles;
    }
}
