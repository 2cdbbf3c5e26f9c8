/*
 * An immutable pair of an ADP token and its private key, as AccountCredentialsHolder reads them,
 * where either may be null.
 */
package com.amazon.identity.auth.device.credentials;

import java.security.PrivateKey;

/**
 * An ADP token and the private key that signs for it.
 */
public class AccountCredentials {
    private final String mToken;
    private final PrivateKey mPrivateKey;

    public AccountCredentials(final String token, final PrivateKey privateKey) {
        mToken = token;
        mPrivateKey = privateKey;
    }

    public String getToken() {
        return mToken;
    }

    public PrivateKey getPrivateKey() {
        return mPrivateKey;
    }
}
