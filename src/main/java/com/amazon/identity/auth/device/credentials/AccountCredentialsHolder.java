/*
 * Builds an account's AccountCredentials from its stored user data. The ADP token and the private
 * key are read under fixed keys and decrypted with DCPOnlyTokenEncryptor. The key text is then
 * turned into an RSA PrivateKey. Values that are absent or cannot be read come back as null
 * fields, not as exceptions.
 */
package com.amazon.identity.auth.device.credentials;

import android.content.Context;

import com.amazon.identity.auth.device.framework.DCPOnlyTokenEncryptor;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Reads the credentials stored (DCPOnly-encrypted) in the user data of a directed id.
 */
public final class AccountCredentialsHolder {
    private static final String TAG = AccountCredentialsHolder.class.getName();
    private static final String KEY_ADP_TOKEN = "com.amazon.dcp.sso.token.device.adptoken";
    private static final String KEY_PRIVATE_KEY = "com.amazon.dcp.sso.token.device.privatekey";

    private AccountCredentialsHolder() {
    }

    /**
     * @return the credentials; the token is null when none is stored, and the key is null when
     *         none is stored or the stored one is not a Base64 PKCS#8 RSA key.
     */
    public static AccountCredentials getCredentialsForAccount(final Context context, final String directedId) {
        final DataStorage storage = DataStorageFactoryImpl.getInstance(context).getDataStorage();
        final DCPOnlyTokenEncryptor encryptor = new DCPOnlyTokenEncryptor(context);
        final String token = encryptor.decryptToken(storage.getUserData(directedId, KEY_ADP_TOKEN));
        final String privateKey = encryptor.decryptToken(storage.getUserData(directedId, KEY_PRIVATE_KEY));
        return new AccountCredentials(token, toPrivateKey(privateKey));
    }

    private static PrivateKey toPrivateKey(final String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so a key stored with wrapped lines still decodes, and the decoded bytes
            // must be a PKCS#8 encoding.
            return KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(encoded)));
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            MAPLog.e(TAG, "The stored private key cannot be read", e);
            return null;
        }
    }
}
