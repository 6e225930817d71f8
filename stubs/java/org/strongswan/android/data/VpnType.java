// Stand-in for strongSwan's org.strongswan.android.data.VpnType (strongSwan VPN client for Android,
// served by no registry here). Only the type and feature the app uses.
package org.strongswan.android.data;

import java.util.EnumSet;

public enum VpnType {
    /** IKEv2 with EAP: the client authenticates with a username and password. */
    IKEV2_EAP("ikev2-eap", EnumSet.of(VpnTypeFeature.USER_PASS));

    /** What a VPN type needs from its profile. */
    public enum VpnTypeFeature {
        /** A username and password are needed. */
        USER_PASS
    }

    private final String mIdentifier;
    private final EnumSet<VpnTypeFeature> mFeatures;

    VpnType(String identifier, EnumSet<VpnTypeFeature> features) {
        mIdentifier = identifier;
        mFeatures = features;
    }

    /** The name stored in the profile database. */
    public String getIdentifier() {
        return mIdentifier;
    }

    public boolean has(VpnTypeFeature feature) {
        return mFeatures.contains(feature);
    }

    /** The type stored under identifier; IKEV2_EAP for an unknown one, as strongSwan does. */
    public static VpnType fromIdentifier(String identifier) {
        for (VpnType type : VpnType.values()) {
            if (type.mIdentifier.equals(identifier)) {
                return type;
            }
        }
        return VpnType.IKEV2_EAP;
    }
}
