// Stand-in for strongSwan's org.strongswan.android.data.VpnProfile (strongSwan VPN client for
// Android, served by no registry here): one stored IKEv2 profile. Only the members the app calls;
// VpnProfileSource reads and writes the fields directly.
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    long mId = -1;
    UUID mUUID;
    String mName;
    String mGateway;
    VpnType mVpnType;
    String mUsername;
    String mPassword;
    String mCertificate;
    String mRemoteId;
    String mLocalId;
    Integer mMTU;
    Integer mPort;
    Integer mNATKeepalive;
    Integer mFlags;

    public VpnProfile() {
        mUUID = UUID.randomUUID();
    }

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setCertificateAlias(String alias) {
        mCertificate = alias;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    public void setMTU(Integer mtu) {
        mMTU = mtu;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public void setNATKeepAlive(Integer keepalive) {
        mNATKeepalive = keepalive;
    }

    public void setFlags(Integer flags) {
        mFlags = flags;
    }

    @Override
    public String toString() {
        return mName;
    }
}
