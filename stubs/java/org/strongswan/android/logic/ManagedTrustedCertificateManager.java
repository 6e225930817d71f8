// Stand-in for strongSwan's org.strongswan.android.logic.ManagedTrustedCertificateManager
// (strongSwan VPN client for Android, served by no registry here): keeps the CA certificates that
// the managed profiles bring. Only the members the app calls.
package org.strongswan.android.logic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ManagedTrustedCertificateManager {
    private static final String TAG = "ManagedTrustedCertMgr";

    private final Context mContext;
    private final Executor mExecutor;
    private final Handler mHandler;
    private final ManagedConfigurationService mConfigService;
    private final DatabaseHelper mDatabaseHelper;
    /** CA certificates of the managed profiles, by profile UUID. */
    volatile Map<String, X509Certificate> mCertificates = Collections.emptyMap();

    public ManagedTrustedCertificateManager(Context context, Executor executor, Handler handler,
                                            ManagedConfigurationService configService,
                                            DatabaseHelper databaseHelper) {
        mContext = context;
        mExecutor = executor;
        mHandler = handler;
        mConfigService = configService;
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Reads the CA certificates of the managed profiles on the executor, then runs onUpdated on the
     * handler's thread.
     */
    public void update(final Runnable onUpdated) {
        final Map<String, Bundle> bundles = mConfigService.getManagedProfileBundles();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, X509Certificate> certificates = new HashMap<>();
                for (Map.Entry<String, Bundle> entry : bundles.entrySet()) {
                    String encoded = entry.getValue().getString(ManagedConfigurationService.KEY_CA_CERTIFICATE);
                    if (encoded == null) {
                        continue;
                    }
                    try {
                        byte[] der = Base64.decode(encoded, Base64.DEFAULT);
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        certificates.put(entry.getKey(),
                                (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
                    } catch (IllegalArgumentException | CertificateException e) {
                        Log.w(TAG, "CA certificate of managed profile " + entry.getKey() + " not usable: " + e);
                    }
                }
                mCertificates = Collections.unmodifiableMap(certificates);
                mHandler.post(onUpdated);
            }
        });
    }
}
