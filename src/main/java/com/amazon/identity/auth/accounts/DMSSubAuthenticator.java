/*
 * Implements ISubAuthenticator as a plain local object rather than a binder stub, so it is called
 * in-process. getAuthToken resolves the directed id on the calling thread; exchangeToken then
 * posts the token type to the DMS endpoint on a background thread and answers the response with
 * the token or a mapped error. Removal is always allowed. The package name only labels log
 * messages.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.dcp.sso.IAmazonAccountAuthenticator;
import com.amazon.dcp.sso.ISubAuthenticator;
import com.amazon.dcp.sso.ISubAuthenticatorResponse;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Serves the token types of a DMS sub-authenticator in this process: each token comes from the
 * server's DMS token exchange, signed with the account's credentials.
 */
public class DMSSubAuthenticator implements ISubAuthenticator {
    private static final String TAG = DMSSubAuthenticator.class.getName();

    private final Context mContext;
    private final String mPackageName;

    /**
     * Package-private; other code builds instances through
     * constructDMSSubAuthenticatorFromDescription.
     */
    DMSSubAuthenticator(final Context context, final String packageName) {
        mContext = context;
        mPackageName = packageName;
    }

    public static DMSSubAuthenticator constructDMSSubAuthenticatorFromDescription(final Context context,
            final SubAuthenticatorDescription description) {
        return new DMSSubAuthenticator(context, description.packageName);
    }

    @Override
    public IBinder asBinder() {
        // No binder exists for this object, so it cannot be handed across processes.
        return null;
    }

    @Override
    public void getAuthToken(final ISubAuthenticatorResponse response, final String accountType,
            final String accountName, final String authTokenType, final Bundle options,
            final IAmazonAccountAuthenticator authenticator) {
        // Resolved before queuing, so the lookup reflects the accounts at call time; a null id is
        // reported by exchangeToken, not here.
        final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, accountType, accountName);
        ThreadUtils.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                exchangeToken(response, directedId, authTokenType);
            }
        });
    }

    /**
     * Every token is fetched afresh, so updating is getting.
     */
    @Override
    public void updateAuthToken(final ISubAuthenticatorResponse response, final String accountType,
            final String accountName, final String authTokenType, final Bundle options,
            final IAmazonAccountAuthenticator authenticator) {
        getAuthToken(response, accountType, accountName, authTokenType, options, authenticator);
    }

    @Override
    public void getAccountRemovalAllowed(final ISubAuthenticatorResponse response, final String accountType,
            final String accountName) throws RemoteException {
        final Bundle result = new Bundle();
        // Answers synchronously without consulting the account.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        response.onResult(result);
    }

    private void exchangeToken(final ISubAuthenticatorResponse response, final String directedId,
            final String authTokenType) {
        try {
            if (directedId == null) {
                // The error is sent from the background thread, like every answer of this method.
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "The account does not exist");
                return;
            }
            // A new tracer per exchange, finished in the finally block whatever the outcome.
            final Tracer tracer = Tracer.getNewTracer("DMSSubAuthenticator:GetAuthToken");
            try {
                final Bundle result = new Bundle();
                // Signed with the account's credentials; an answer without a "token" field throws
                // JSONException, which maps to an invalid-response error.
                result.putString(AccountManager.KEY_AUTHTOKEN, new AsyncAmazonWebserviceCaller(mContext, directedId, tracer)
                        .postJsonSynchronously("/dms/token", new JSONObject().put("token_type", authTokenType), true)
                        .getString("token"));
                response.onResult(result);
            } catch (final IOException | JSONException e) {
                MAPLog.e(TAG, mPackageName + ": DMS token exchange for " + authTokenType + " failed", e);
                final Bundle error = AccountsCallbackHelpers.getErrorBundleForServerFailure(e);
                // The shared helper's bundle is unpacked into the response's code-and-message
                // form.
                response.onError(error.getInt(AccountManager.KEY_ERROR_CODE),
                        error.getString(AccountManager.KEY_ERROR_MESSAGE));
            } finally {
                tracer.finishTrace();
            }
        } catch (final RemoteException e) {
            // The response could not be reached; the failure is only logged and the answer is not
            // retried.
            MAPLog.e(TAG, "Could not answer the DMS token request", e);
        }
    }
}
