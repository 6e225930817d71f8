// Stand-in for strongSwan's org.strongswan.android.logic.ManagedUserCertificateManager (strongSwan
// VPN client for Android, served by no registry here): keeps the user certificates that the
// managed profiles bring in the database, one per profile. Only the members the app calls.
package org.strongswan.android.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManagedUserCertificateManager {
    private final Context mContext;
    private final ManagedConfigurationService mConfigService;
    private final DatabaseHelper mDatabaseHelper;

    public ManagedUserCertificateManager(Context context, ManagedConfigurationService configService,
                                         DatabaseHelper databaseHelper) {
        mContext = context;
        mConfigService = configService;
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Stores the user certificate of each managed profile and removes those of profiles that are
     * no longer managed or no longer bring one.
     */
    public void update() {
        Map<String, Bundle> bundles = mConfigService.getManagedProfileBundles();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        List<String> stored = new ArrayList<>();
        Cursor cursor = db.query(DatabaseHelper.TABLE_MANAGED_USER_CERTIFICATE,
                new String[]{DatabaseHelper.KEY_VPN_PROFILE_UUID}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            stored.add(cursor.getString(0));
        }
        cursor.close();

        for (String uuid : stored) {
            Bundle bundle = bundles.get(uuid);
            if (bundle == null || bundle.getString(ManagedConfigurationService.KEY_USER_CERTIFICATE) == null) {
                db.delete(DatabaseHelper.TABLE_MANAGED_USER_CERTIFICATE,
                        DatabaseHelper.KEY_VPN_PROFILE_UUID + " = ?", new String[]{uuid});
            }
        }

        for (Map.Entry<String, Bundle> entry : bundles.entrySet()) {
            String data = entry.getValue().getString(ManagedConfigurationService.KEY_USER_CERTIFICATE);
            if (data == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.KEY_VPN_PROFILE_UUID, entry.getKey());
            values.put(DatabaseHelper.KEY_ALIAS, "managed-user:" + entry.getKey());
            values.put(DatabaseHelper.KEY_DATA, data);
            db.insertWithOnConflict(DatabaseHelper.TABLE_MANAGED_USER_CERTIFICATE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
