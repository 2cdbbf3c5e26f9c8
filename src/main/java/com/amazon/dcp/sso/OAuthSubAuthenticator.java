/*
 * Serves OAuth access and refresh tokens for an account to the single sign-on authenticator and
 * answers through an ISubAuthenticatorResponse. Both token calls resolve the account to a directed
 * id, adapt the response into a metrics-wrapped Callback, and then fetch or refresh the token
 * through OAuthTokenManager. On success the adapter schedules an alarm shortly before the stored
 * access token expires. ExpireAccessTokenReceiver handles that broadcast and expires the stored
 * token only if it is still the value the alarm captured. Account removal is always approved.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.amazon.identity.auth.accounts.AbstractSubAuthenticator;
import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.token.TokenCallbackHelpers;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.KeyInfo;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.StringConversionHelpers;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.platform.metric.MetricsHelper;

import java.util.concurrent.TimeUnit;

public class OAuthSubAuthenticator extends AbstractSubAuthenticator {
    private static final String TAG = OAuthSubAuthenticator.class.getName();

    /**
     * Wrapped through ServiceWrappingContext once, in the constructor. The token manager, the
     * alarm service lookup and the pending intent all use this wrapped context rather than the one
     * passed in.
     */
    private final Context mContext;

    private final OAuthTokenManager mOAuthTokenManager;

    public OAuthSubAuthenticator(final Context context) {
        super(context);
        mContext = ServiceWrappingContext.create(context);
        mOAuthTokenManager = new OAuthTokenManager(mContext);
    }

    /**
     * An access-token request with a stored refresh token is routed to updateAuthToken, so the
     * token is refreshed and stored. Any other type, or an access token with no refresh token, is
     * read through the token manager using the key parsed from the type. A RemoteException from
     * answering the response is only logged, while token manager failures are reported through the
     * wrapped callback so the tracer records them as well.
     */
    @Override
    public void getAuthToken(final ISubAuthenticatorResponse response,
            final Account account,
            final String authTokenType,
            final Bundle options,
            final IAmazonAccountAuthenticator authenticator) {
        final Tracer tracer = Tracer.getNewTracer("OAuthSubAuthenticator:GetAuthToken");

        final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
        // The adapter is built even when directedId is null. In that case the error goes straight
        // to response and the callback is never used.
        final Callback unwrappedCallback = createResponseToCallbackAdapter(directedId, authenticator, response);
        final Callback wrappedCallback = MetricsHelper.wrapCallback(tracer, unwrappedCallback);

        try {
            if (directedId == null) {
                response.onError(AccountManager.ERROR_CODE_BAD_REQUEST,
                        "Given Android Account is currently not valid");
            } else if ("com.amazon.dcp.sso.token.oauth.amazon.access_token".equals(authTokenType) &&
                       authenticator.peekAuthToken("com.amazon.dcp.sso.token.oauth.amazon.refresh_token") != null) {
                // A refresh token is stored, so the access token is obtained by refreshing it.
                updateAuthToken(response, account, authTokenType, options, authenticator);
            } else {
                final String authToken = mOAuthTokenManager.getOAuthToken(directedId, KeyInfo.parseKey(authTokenType), tracer);
                TokenCallbackHelpers.callbackSuccess(wrappedCallback, authToken);
            }
        } catch (RemoteException e) {
            MAPLog.e(TAG, "RemoteException attempting to return result to SSO.", e);
        } catch (OAuthTokenManager.OAuthTokenManagerException e) {
            MAPLog.e(TAG, String.format("Get error when getAuthToken for type %s: %s", authTokenType, e.getErrorMsg()));
            TokenCallbackHelpers.callbackError(wrappedCallback, e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Bridges the internal Callback onto the IPC response. A success returns the token under
     * "authtoken", first scheduling the expiry alarm if the account has a stored expiry time. An
     * error bundle without "errorCode" is passed through as an ordinary result rather than as an
     * error.
     */
    private Callback createResponseToCallbackAdapter(final String directedId,
            final IAmazonAccountAuthenticator authenticator,
            final ISubAuthenticatorResponse response) {
        return new Callback() {

            @Override
            public void onError(final Bundle result) {
                try {
                    if (!result.containsKey("errorCode")) {
                        response.onResult(result);
                    } else {
                        final int errorCode = result.getInt("errorCode");
                        final String errorMessage = result.getString("errorMessage");
                        response.onError(errorCode, errorMessage);
                    }
                } catch (final RemoteException e) {
                    MAPLog.e(TAG, "Couldn't callback error because of RemoteException", e);
                }
            }

            @Override
            public void onSuccess(final Bundle result) {
                try {
                    // The expiry time and the token handed to the receiver are read back from
                    // storage rather than from result, so they reflect what was stored for this
                    // account when the callback ran.
                    final String oldStyleAccessToken = authenticator.peekAuthToken("com.amazon.dcp.sso.token.oauth.amazon.access_token");
                    final Long accessTokenExpiresAt = StringConversionHelpers.toLong(
                            authenticator.peekAuthToken("com.amazon.dcp.sso.token.oauth.amazon.access_token.expires_at"));

                    if (accessTokenExpiresAt != null) {
                        // Schedule access token expiry
                        final AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                        // Intent equality ignores extras, so with request code 0 and
                        // FLAG_CANCEL_CURRENT each call replaces any pending expiry alarm,
                        // whichever account it was set for; at most one such alarm is pending at a
                        // time.
                        final Intent expireIntent = new Intent("com.amazon.dcp.sso.EXPIRE_ACCESS_TOKEN");

                        expireIntent.putExtra("directed_id_to_expire", directedId);
                        expireIntent.putExtra("access_token", oldStyleAccessToken);

                        final PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, expireIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // RTC uses wall-clock time and does not wake the device. The broadcast
                        // fires 30 seconds early: a stored expiry of 1,000,000 ms schedules it at
                        // 970,000 ms.
                        alarmManager.set(AlarmManager.RTC,
                                accessTokenExpiresAt - MIN_TIME_BEFORE_ACCESS_TOKEN_EXPIRE,
                                operation);
                    }

                    final Bundle bundle = new Bundle();
                    // The callback bundle carries the token under "value_key", which is renamed to
                    // "authtoken" for the response.
                    bundle.putString("authtoken", result.getString("value_key"));
                    response.onResult(bundle);
                } catch (final RemoteException e) {
                    MAPLog.e(TAG, "Couldn't callback success because of RemoteException", e);
                }
            }
            
        };
    }

    /**
     * Only the access token type can be refreshed; any other type is rejected as a bad request.
     * The refresh is scoped by the package name parsed from the token type key and stores the new
     * token, which the success path then reads back when scheduling the expiry alarm.
     */
    @Override
    public void updateAuthToken(final ISubAuthenticatorResponse response,
            final Account account,
            final String authTokenType,
            final Bundle options,
            final IAmazonAccountAuthenticator authenticator) {
        final Tracer tracer = Tracer.getNewTracer("OAuthSubAuthenticator:UpdateAuthToken");

        final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);

        final Callback unwrappedCallback = createResponseToCallbackAdapter(directedId, authenticator, response);
        final Callback wrappedCallback = MetricsHelper.wrapCallback(tracer, unwrappedCallback);

        try {
            if (directedId == null) {
                response.onError(AccountManager.ERROR_CODE_BAD_REQUEST,
                        "Given Android Account is currently not valid");
            } else if (!"com.amazon.dcp.sso.token.oauth.amazon.access_token".equals(authTokenType)) {
                response.onError(AccountManager.ERROR_CODE_BAD_REQUEST,
                        String.format("OAuthSubAuthenticator cannot update token type %s", authTokenType));
            } else {
                final String packageName = KeyInfo.parseKey(authTokenType).getPackageName();
                final String accessToken = mOAuthTokenManager.refreshOAuthTokenAndStore(directedId, packageName, tracer);
                TokenCallbackHelpers.callbackSuccess(wrappedCallback, accessToken);
            }
        } catch (final RemoteException e) {
            MAPLog.e(TAG, "RemoteException trying to return result to SSO.", e);
        } catch (final OAuthTokenManager.OAuthTokenManagerException e) {
            MAPLog.e(TAG, String.format("Get error when updateAuthToken for type %s: %s", authTokenType, e.getErrorMsg()));
            TokenCallbackHelpers.callbackError(wrappedCallback, e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Always answers true under "booleanResult" without looking at the account, and does no token
     * clean-up here.
     */
    @Override
    public void getAccountRemovalAllowed(final ISubAuthenticatorResponse response,
            final Account account) {
        final Bundle result = new Bundle();
        result.putBoolean("booleanResult", true);
        try {
            // Pass back a Bundle to indicate acceptance of the removal of the account
            response.onResult(result);
        } catch (final RemoteException e) {
            MAPLog.e(TAG, "Error returning result of getAccountRemovalAllowed.", e);
        }
    }
    /**
     * 30 seconds expressed in milliseconds, which is 30,000.
     */
    static final private long MIN_TIME_BEFORE_ACCESS_TOKEN_EXPIRE = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    /**
     * Handles the expiry broadcast off the main thread. The target directed id comes from
     * "directed_id_to_expire", with an Account under "account_to_expire" as the fallback. If
     * neither resolves, the access token of every account is expired unconditionally.
     */
    public static class ExpireAccessTokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ThreadUtils.submitToBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    String directedId = intent.getStringExtra("directed_id_to_expire");

                    if (directedId == null) {
                        final Account account = intent.getParcelableExtra("account_to_expire");
                        directedId = BackwardsCompatiabilityHelper.getDirectedId(context, account);
                    }

                    final String expectedValue = intent.getStringExtra("access_token");

                    if (directedId != null) {
                        MAPLog.i(TAG, "Expiring a specifc access token");

                        final DataStorage dataStorage = DataStorageFactoryImpl.getInstance(context).getDataStorage();

                        // check that the stored access tokens match before we expire
                        final String token = dataStorage.getToken(directedId, "com.amazon.dcp.sso.token.oauth.amazon.access_token");
                        // Comparing against the token captured when the alarm was set stops a
                        // stale alarm from expiring a token refreshed since then. TextUtils.equals
                        // treats two nulls as equal, so a missing stored token with no captured
                        // value still counts as a match.
                        if (TextUtils.equals(token, expectedValue)) {
                            dataStorage.expireToken(directedId, "com.amazon.dcp.sso.token.oauth.amazon.access_token");
                        }
                    } else {
                        MAPLog.i(TAG, "Expiring all access tokens");

                        final DataStorage dataStorage = DataStorageFactoryImpl.getInstance(context).getDataStorage();
                        final AmazonAccountManager amazonAccountManager = new AmazonAccountManager(context);
                        for (final String dId : amazonAccountManager.getAccounts()) {
                            dataStorage.expireToken(dId, "com.amazon.dcp.sso.token.oauth.amazon.access_token");
                        }
                    }
                }
            });

        }

    }

}
