/*
 * Turns a registration type and its options into a JSON body and path through describeRequest,
 * then posts it synchronously through AsyncAmazonWebserviceCaller. storeAccount then reads the
 * answer, encrypts the ADP token and private key, adds the account through AmazonAccountManager
 * and, when present, stores OAuth tokens. Each path of register ends in one callback call: bad
 * arguments, a server or parse failure, or success with the display name and the fixed account
 * type.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.DCPOnlyTokenEncryptor;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.utils.MAPLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Registers an account with the server from the credentials in the options and stores what the
 * server answers. Runs on the calling thread, which must not be the main thread.
 */
public class AccountRegistrar {
    private static final String TAG = AccountRegistrar.class.getName();
    private static final String REGISTER_PATH = "/auth/register";

    private final Context mContext;

    public AccountRegistrar(final Context context) {
        mContext = ServiceWrappingContext.create(context);
    }

    public void register(final RegistrationType type, final Bundle options, final Callback callback,
            final Tracer tracer) {
        // A null options bundle is treated as empty, so the credential-based types then fail with
        // bad arguments.
        final Bundle opts = options == null ? new Bundle() : options;
        final JSONObject answer;
        try {
            final JSONObject body = new JSONObject();
            final String url = describeRequest(type, opts, body);
            // isEmpty covers both a null path and an empty explicit URL.
            if (TextUtils.isEmpty(url)) {
                final String message = "The options lack what registration type " + type + " needs";
                MAPLog.e(TAG, message);
                callback.onError(AccountsCallbackHelpers.getAccountManagerErrorBundle(
                        AccountManager.ERROR_CODE_BAD_ARGUMENTS, message));
                return;
            }
            // Only the device secret is signed: with the device's anonymous credentials.
            answer = new AsyncAmazonWebserviceCaller(mContext, null, tracer).postJsonSynchronously(url, body,
                    type == RegistrationType.WITH_DEVICE_SECRET);
        } catch (final IOException | JSONException e) {
            // Transport failures and unreadable answers share this path; the helper maps each to
            // an AccountManager error code.
            MAPLog.e(TAG, "Registration with " + type + " failed", e);
            callback.onError(AccountsCallbackHelpers.getErrorBundleForServerFailure(e));
            return;
        }

        try {
            // The secondary flag decides whether the new account may become the device's primary
            // account.
            final String displayName = storeAccount(answer,
                    opts.getBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", false));
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, displayName);
            // The account type is fixed and does not depend on the options.
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.amazon.account");
            callback.onSuccess(result);
        } catch (final JSONException e) {
            // Reached when a required field is absent from the server's answer.
            MAPLog.e(TAG, "The registration answer lacks a field", e);
            callback.onError(AccountsCallbackHelpers.getErrorBundleForServerFailure(e));
        }
    }

    /**
     * Puts the credentials of the type into the body and returns where to send them: null when the
     * options lack them.
     */
    private static String describeRequest(final RegistrationType type, final Bundle options, final JSONObject body)
            throws JSONException {
        switch (type) {
        case WITH_LOGIN_CREDENTIALS:
            body.put("login", options.getString(AccountManager.KEY_ACCOUNT_NAME))
                    .put("password", options.getString(AccountManager.KEY_PASSWORD));
            // JSONObject.put with a null value removes the key, so the length counts only the
            // credentials present: login and password give 2 and the path, while a missing
            // password leaves 1 and null.
            return body.length() == 2 ? REGISTER_PATH : null;
        case FROM_ACCESS_TOKEN:
            body.put("access_token", options.getString("com.amazon.dcp.sso.AddAccount.options.AccessToken"));
            // The same counting applies: a missing access token leaves the body empty and returns
            // null.
            return body.length() == 1 ? REGISTER_PATH : null;
        case FROM_ATMAIN:
            body.put("atmain", options.getString("com.amazon.dcp.sso.AddAccount.options.ATMain"));
            return body.length() == 1 ? REGISTER_PATH : null;
        case WITH_DEVICE_SECRET:
            // Needs nothing from the options; this flag is the whole body.
            body.put("device_secret", true);
            return REGISTER_PATH;
        case WITH_EXPLICIT_URL:
            // The URL comes straight from the options, and a missing one yields null and the
            // bad-arguments answer.
            return options.getString("com.amazon.dcp.sso.AddAccount.options.URL");
        default:
            // Any other type yields null, which register reports as bad arguments.
            return null;
        }
    }

    private String storeAccount(final JSONObject answer, final boolean asSecondary) throws JSONException {
        // Every required field is read before addAccount, so a missing one leaves nothing stored.
        final String directedId = answer.getString("directed_id");
        final String displayName = answer.getString("display_name");

        // The two secrets are stored encrypted; the device name is stored as given and is null
        // when the answer lacks it.
        final DCPOnlyTokenEncryptor encryptor = new DCPOnlyTokenEncryptor(mContext);
        final Bundle userData = new Bundle();
        userData.putString("com.amazon.dcp.sso.token.device.adptoken", encryptor.encryptToken(answer.getString("adp_token")));
        userData.putString("com.amazon.dcp.sso.token.device.privatekey", encryptor.encryptToken(answer.getString("private_key")));
        userData.putString("com.amazon.dcp.sso.property.devicename", answer.optString("device_name", null));

        // Adding may also make the account primary, and it broadcasts the addition.
        new AmazonAccountManager(mContext).addAccount(directedId, displayName, userData, asSecondary);
        // OAuth tokens are optional in the answer; a missing access token is passed as null and a
        // missing expires_in as 0.
        if (answer.has("refresh_token")) {
            new OAuthTokenManager(mContext).storeTokens(directedId, answer.optString("access_token", null),
                    answer.getString("refresh_token"), answer.optLong("expires_in", 0));
        }
        MAPLog.i(TAG, "Registered account " + directedId);
        return displayName;
    }
}
