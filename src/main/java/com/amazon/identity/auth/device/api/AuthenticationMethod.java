/*
 * Adds an account's OAuth access token to a connection as the x-amz-access-token header, looked up
 * through OAuthTokenManager each time authenticate is called. Instances come from
 * AuthenticationMethodFactory, because the constructor is package-private.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.utils.KeyInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Authenticates connections as one account with its OAuth access token.
 */
public class AuthenticationMethod {
    private final Context mContext;
    private final String mDirectedId;

    AuthenticationMethod(final Context context, final String directedId) {
        mContext = context;
        mDirectedId = directedId;
    }

    void authenticate(final HttpURLConnection connection) throws IOException {
        // A null directed id means no account was given, and it is reported as the IOException
        // that AuthenticatedURLConnection declares.
        if (mDirectedId == null) {
            throw new IOException("No account to authenticate the connection with");
        }
        try {
            connection.setRequestProperty("x-amz-access-token", new OAuthTokenManager(mContext).getOAuthToken(
                    mDirectedId, KeyInfo.parseKey("com.amazon.dcp.sso.token.oauth.amazon.access_token"), null));
        } catch (final OAuthTokenManager.OAuthTokenManagerException e) {
            // Wrapped as IOException so that connection callers handle one exception type, while
            // the message keeps the manager's error text.
            throw new IOException("No access token: " + e.getErrorMsg(), e);
        }
    }
}
