// Stand-in for strongSwan's org.strongswan.android.data.VpnProfileSource (strongSwan VPN client for
// Android, served by no registry here): reads and writes VPN profiles in the SQLite database of
// DatabaseHelper. Only the members the app calls.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

public class VpnProfileSource {
    /**
     * strongSwan's own VpnProfileSource maps more profile columns than the fourteen listed here,
     * such as the IKE and ESP proposals and the DNS servers; this stub reads and writes only these
     * fourteen.
     */
    private static final String[] ALL_COLUMNS = new String[]{
            DatabaseHelper.KEY_ID, DatabaseHelper.KEY_UUID, DatabaseHelper.KEY_NAME,
            DatabaseHelper.KEY_GATEWAY, DatabaseHelper.KEY_VPN_TYPE, DatabaseHelper.KEY_USERNAME,
            DatabaseHelper.KEY_PASSWORD, DatabaseHelper.KEY_CERTIFICATE, DatabaseHelper.KEY_REMOTE_ID,
            DatabaseHelper.KEY_LOCAL_ID, DatabaseHelper.KEY_MTU, DatabaseHelper.KEY_PORT,
            DatabaseHelper.KEY_NAT_KEEPALIVE, DatabaseHelper.KEY_FLAGS};

    private final Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDatabase;

    public VpnProfileSource(Context context) {
        mContext = context;
    }

    public VpnProfileSource open() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext);
            mDatabase = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /** Stores a new profile; returns it with its database id, or null if it could not be stored. */
    public VpnProfile insertProfile(VpnProfile profile) {
        long insertId = mDatabase.insert(DatabaseHelper.TABLE_VPNPROFILE, null, toContentValues(profile));
        if (insertId == -1) {
            return null;
        }
        profile.mId = insertId;
        return profile;
    }

    /** Writes the profile over the stored one with the same UUID. */
    public boolean updateVpnProfile(VpnProfile profile) {
        return mDatabase.update(DatabaseHelper.TABLE_VPNPROFILE, toContentValues(profile),
                DatabaseHelper.KEY_UUID + " = ?", new String[]{profile.mUUID.toString()}) > 0;
    }

    /** The stored profile with this UUID, or null. */
    public VpnProfile getVpnProfile(UUID uuid) {
        VpnProfile profile = null;
        Cursor cursor = mDatabase.query(DatabaseHelper.TABLE_VPNPROFILE, ALL_COLUMNS,
                DatabaseHelper.KEY_UUID + " = ?", new String[]{uuid.toString()}, null, null, null);
        if (cursor.moveToFirst()) {
            profile = fromCursor(cursor);
        }
        cursor.close();
        return profile;
    }

    private static VpnProfile fromCursor(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        profile.mId = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_ID));
        profile.mUUID = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_UUID)));
        profile.mName = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_NAME));
        profile.mGateway = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_GATEWAY));
        profile.mVpnType = VpnType.fromIdentifier(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_VPN_TYPE)));
        profile.mUsername = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_USERNAME));
        profile.mPassword = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_PASSWORD));
        profile.mCertificate = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_CERTIFICATE));
        profile.mRemoteId = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_REMOTE_ID));
        profile.mLocalId = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.KEY_LOCAL_ID));
        profile.mMTU = getInt(cursor, DatabaseHelper.KEY_MTU);
        profile.mPort = getInt(cursor, DatabaseHelper.KEY_PORT);
        profile.mNATKeepalive = getInt(cursor, DatabaseHelper.KEY_NAT_KEEPALIVE);
        profile.mFlags = getInt(cursor, DatabaseHelper.KEY_FLAGS);
        return profile;
    }

    private static Integer getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private static ContentValues toContentValues(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_UUID, profile.mUUID.toString());
        values.put(DatabaseHelper.KEY_NAME, profile.mName);
        values.put(DatabaseHelper.KEY_GATEWAY, profile.mGateway);
        values.put(DatabaseHelper.KEY_VPN_TYPE, profile.mVpnType.getIdentifier());
        values.put(DatabaseHelper.KEY_USERNAME, profile.mUsername);
        values.put(DatabaseHelper.KEY_PASSWORD, profile.mPassword);
        values.put(DatabaseHelper.KEY_CERTIFICATE, profile.mCertificate);
        values.put(DatabaseHelper.KEY_REMOTE_ID, profile.mRemoteId);
        values.put(DatabaseHelper.KEY_LOCAL_ID, profile.mLocalId);
        values.put(DatabaseHelper.KEY_MTU, profile.mMTU);
        values.put(DatabaseHelper.KEY_PORT, profile.mPort);
        values.put(DatabaseHelper.KEY_NAT_KEEPALIVE, profile.mNATKeepalive);
        values.put(DatabaseHelper.KEY_FLAGS, profile.mFlags);
        return values;
    }
}
