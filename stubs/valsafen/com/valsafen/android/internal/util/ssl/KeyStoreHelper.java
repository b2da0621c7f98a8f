// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.internal.util.ssl;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The TLS context the player's connections use: trusting the certificates of the key store given. */
public final class KeyStoreHelper {
    private static KeyStoreHelper instance;
    private SSLContext sslContext;

    private KeyStoreHelper() {}

    public static synchronized KeyStoreHelper getInstance(Context context) {
        if (instance == null) instance = new KeyStoreHelper();
        return instance;
    }

    public void setKeyStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        sslContext = context;
    }

    public SSLContext getSslContext() { return sslContext; }
}
