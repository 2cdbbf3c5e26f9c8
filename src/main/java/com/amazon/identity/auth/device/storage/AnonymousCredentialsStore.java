/*
 * Reads go through AccountCredentialsHolder for the anonymous account. Writes encrypt both values
 * with DCPOnlyTokenEncryptor and store them as user data under that same account.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;

import com.amazon.identity.auth.device.credentials.AccountCredentials;
import com.amazon.identity.auth.device.credentials.AccountCredentialsHolder;
import com.amazon.identity.auth.device.framework.DCPOnlyTokenEncryptor;
import com.amazon.identity.auth.device.utils.AccountConstants;

/**
 * The device's anonymous credentials, kept under the anonymous pseudo account.
 */
public class AnonymousCredentialsStore {
    private final Context mContext;

    public AnonymousCredentialsStore(final Context context) {
        mContext = context;
    }

    /**
     * @return the stored credentials, whose token and key are null when none are stored.
     */
    public AccountCredentials getCredentials() {
        return AccountCredentialsHolder.getCredentialsForAccount(mContext,
                AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT);
    }

    /**
     * @param privateKey Base64 PKCS#8 RSA private key
     */
    public void storeCredentials(final String adpToken, final String privateKey) {
        // Storage and encryptor are fetched on each call; this object caches neither.
        final DataStorage storage = DataStorageFactoryImpl.getInstance(mContext).getDataStorage();
        final DCPOnlyTokenEncryptor encryptor = new DCPOnlyTokenEncryptor(mContext);
        // Each value is encrypted before it reaches storage and is written under its own key
        // through setUserData, not setToken. The two writes are separate calls, with the token
        // first.
        storage.setUserData(AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT,
                "com.amazon.dcp.sso.token.device.adptoken", encryptor.encryptToken(adpToken));
        storage.setUserData(AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT,
                "com.amazon.dcp.sso.token.device.privatekey", encryptor.encryptToken(privateKey));
    }
}
