/*
 * Applies a caller's KeyStore for SSL by passing it to the KeyStoreHelper obtained from the stored
 * context; the declared exceptions propagate to the caller.
 */
package com.valsafen.android.internal.settings;

import android.content.Context;

import com.valsafen.android.api.settings.SslSettings;
import com.valsafen.android.internal.util.ssl.KeyStoreHelper;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public class SslSettingsImpl implements SslSettings {
    private Context appContext;

    public SslSettingsImpl(Context context) {
        this.appContext = context;
    }

    @Override
    public void setKeyStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The helper is looked up on each call through getInstance with the constructor's context
        // rather than kept in a field.
        KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance(appContext);
        keyStoreHelper.setKeyStore(keyStore);
    }
}
