/*
 * Serves an account's OAuth access token from DataStorage and renews it through the server.
 * getOAuthToken checks the key and returns the stored token while it is fresh; otherwise it calls
 * refreshOAuthTokenAndStore. That method posts the stored refresh token to /auth/token and hands
 * the answer to storeTokens. All three values sit in the shared storage under the account's
 * directed id, and that storage is the only state. Every failure surfaces as
 * OAuthTokenManagerException carrying an AccountManager error code.
 */
package com.amazon.identity.auth.device.token;

import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.KeyInfo;
import com.amazon.identity.auth.device.utils.MAPLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Hands out an account's OAuth access token: the stored one while it is more than 30 seconds from
 * its expiry, else a new one that the server gives for the stored refresh token.
 */
public class OAuthTokenManager {
    private static final String TAG = OAuthTokenManager.class.getName();
    private static final String KEY_ACCESS_TOKEN = "com.amazon.dcp.sso.token.oauth.amazon.access_token";
    /**
     * Holds the absolute expiry as epoch milliseconds in a decimal string, written by storeTokens.
     */
    private static final String KEY_EXPIRES_AT = "com.amazon.dcp.sso.token.oauth.amazon.access_token.expires_at";
    private static final String KEY_REFRESH_TOKEN = "com.amazon.dcp.sso.token.oauth.amazon.refresh_token";
    /**
     * Tokens count as expired this many milliseconds early, so a returned token had at least 30 s
     * left when it was checked.
     */
    private static final long EXPIRY_MARGIN_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Carries an AccountManager error code with the message; getErrorMsg returns the same text as
     * getMessage.
     */
    public static class OAuthTokenManagerException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;

        public OAuthTokenManagerException(final int errorCode, final String errorMsg) {
            super(errorMsg);
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMsg() {
            return getMessage();
        }
    }

    private final Context mContext;
    private final DataStorage mDataStorage;

    public OAuthTokenManager(final Context context) {
        mContext = context;
        mDataStorage = DataStorageFactoryImpl.getInstance(context).getDataStorage();
    }

    /**
     * @param key the access token key; other keys are not OAuth tokens.
     */
    public String getOAuthToken(final String directedId, final KeyInfo key, final Tracer tracer)
            throws OAuthTokenManagerException {
        // Only the access token key is accepted. Passing the refresh or expiry key, or a null key,
        // gives ERROR_CODE_BAD_ARGUMENTS.
        if (!KEY_ACCESS_TOKEN.equals(key.getKey())) {
            throw new OAuthTokenManagerException(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                    key.getKey() + " is not an OAuth token");
        }

        final String accessToken = mDataStorage.getToken(directedId, KEY_ACCESS_TOKEN);
        // A missing expiry counts as not expired, so a stored token without one is returned as is.
        // An expiry that is not a number throws NumberFormatException out of this method.
        if (accessToken != null && !isExpired(mDataStorage.getToken(directedId, KEY_EXPIRES_AT))) {
            return accessToken;
        }
        // Reached when no access token is stored or it is within the margin of its expiry.
        return refreshOAuthTokenAndStore(directedId, key.getPackageName(), tracer);
    }

    /**
     * Gets a new access token for the stored refresh token and stores it with its expiry.
     */
    public String refreshOAuthTokenAndStore(final String directedId, final String packageName, final Tracer tracer)
            throws OAuthTokenManagerException {
        final String refreshToken = mDataStorage.getToken(directedId, KEY_REFRESH_TOKEN);
        // Without a refresh token there is nothing to renew with; the caller gets
        // ERROR_CODE_BAD_REQUEST and nothing is stored.
        if (refreshToken == null) {
            throw new OAuthTokenManagerException(AccountManager.ERROR_CODE_BAD_REQUEST,
                    "No refresh token is stored for the account");
        }

        final JSONObject answer;
        try {
            // The request body holds only the refresh token.
            answer = new AsyncAmazonWebserviceCaller(mContext, directedId, tracer).postJsonSynchronously("/auth/token",
                    new JSONObject().put("refresh_token", refreshToken), false);
        } catch (final IOException e) {
            MAPLog.e(TAG, "Refreshing the access token failed", e);
            // String.valueOf turns a null message into "null", so startsWith below cannot throw.
            final String message = String.valueOf(e.getMessage());
            // A message beginning with 400 or 401 maps to ERROR_CODE_BAD_AUTHENTICATION; for
            // example "401 Unauthorized" does. Any other IOException gives
            // ERROR_CODE_NETWORK_ERROR.
            if (message.startsWith("400") || message.startsWith("401")) {
                throw new OAuthTokenManagerException(AccountManager.ERROR_CODE_BAD_AUTHENTICATION,
                        "The server refused the refresh token: " + message);
            }
            throw new OAuthTokenManagerException(AccountManager.ERROR_CODE_NETWORK_ERROR,
                    "Network failure refreshing the access token: " + message);
        } catch (final JSONException e) {
            throw new OAuthTokenManagerException(AccountManager.ERROR_CODE_INVALID_RESPONSE,
                    "Bad answer to the token refresh: " + e.getMessage());
        }

        // optString with a null fallback yields null when the field is absent, which the check
        // below turns into ERROR_CODE_INVALID_RESPONSE.
        final String accessToken = answer.optString("access_token", null);
        if (accessToken == null) {
            throw new OAuthTokenManagerException(AccountManager.ERROR_CODE_INVALID_RESPONSE,
                    "The token refresh answer has no access token");
        }
        // A missing expires_in defaults to 3600 s. The refresh token that was sent is stored
        // again; the answer is read only for access_token and expires_in.
        storeTokens(directedId, accessToken, refreshToken, answer.optLong("expires_in", 3600));
        return accessToken;
    }

    public void storeTokens(final String directedId, final String accessToken, final String refreshToken,
            final long expiresInSeconds) {
        mDataStorage.setToken(directedId, KEY_ACCESS_TOKEN, accessToken);
        // Example: with expiresInSeconds 3600 at time T this stores T + 3 600 000, and the margin
        // makes the token count as expired from T + 3 570 000.
        mDataStorage.setToken(directedId, KEY_EXPIRES_AT,
                Long.toString(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresInSeconds)));
        mDataStorage.setToken(directedId, KEY_REFRESH_TOKEN, refreshToken);
    }

    /**
     * A token without a recorded expiry does not expire.
     *
     * @throws NumberFormatException when the recorded expiry is not a number
     */
    private static boolean isExpired(final String expiresAt) {
        // Expired once the clock is within 30 s of the recorded expiry; an expiry of 100 000
        // counts as expired from 70 000 on.
        return expiresAt != null && Long.parseLong(expiresAt) - EXPIRY_MARGIN_MS <= System.currentTimeMillis();
    }
}
