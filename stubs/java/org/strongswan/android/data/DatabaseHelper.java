// Stand-in for strongSwan's org.strongswan.android.data.DatabaseHelper (strongSwan VPN client for
// Android, served by no registry here): the SQLite database that holds the VPN profiles and the
// user certificates of managed profiles.
package org.strongswan.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "strongswan.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_VPNPROFILE = "vpnprofile";
    public static final String KEY_ID = "_id";
    public static final String KEY_UUID = "_uuid";
    public static final String KEY_NAME = "name";
    public static final String KEY_GATEWAY = "gateway";
    public static final String KEY_VPN_TYPE = "vpn_type";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_CERTIFICATE = "certificate";
    public static final String KEY_REMOTE_ID = "remote_id";
    public static final String KEY_LOCAL_ID = "local_id";
    public static final String KEY_MTU = "mtu";
    public static final String KEY_PORT = "port";
    public static final String KEY_NAT_KEEPALIVE = "nat_keepalive";
    public static final String KEY_FLAGS = "flags";

    public static final String TABLE_MANAGED_USER_CERTIFICATE = "managed_user_certificate";
    public static final String KEY_VPN_PROFILE_UUID = "vpn_profile_uuid";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_DATA = "data";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_VPNPROFILE + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_UUID + " TEXT UNIQUE, "
                + KEY_NAME + " TEXT NOT NULL, "
                + KEY_GATEWAY + " TEXT NOT NULL, "
                + KEY_VPN_TYPE + " TEXT NOT NULL, "
                + KEY_USERNAME + " TEXT, "
                + KEY_PASSWORD + " TEXT, "
                + KEY_CERTIFICATE + " TEXT, "
                + KEY_REMOTE_ID + " TEXT, "
                + KEY_LOCAL_ID + " TEXT, "
                + KEY_MTU + " INTEGER, "
                + KEY_PORT + " INTEGER, "
                + KEY_NAT_KEEPALIVE + " INTEGER, "
                + KEY_FLAGS + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_MANAGED_USER_CERTIFICATE + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_VPN_PROFILE_UUID + " TEXT UNIQUE NOT NULL, "
                + KEY_ALIAS + " TEXT NOT NULL, "
                + KEY_DATA + " TEXT NOT NULL)");
    }

    /**
     * The upgrade step is empty in this stub, so a higher DATABASE_VERSION would migrate nothing.
     * strongSwan's helper alters its existing tables step by step from version to version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
