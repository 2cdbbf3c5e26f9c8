/*
 * deregister checks that the account exists, then posts a signed deregistration with an empty
 * body. Only when that call succeeds does it flag the Android account name in
 * AccountRemovedFlagStore and remove the account through AmazonAccountManager. Each path answers
 * the callback once, and a failed server call leaves the account in place.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Tells the server that an account leaves the device, then removes the account and its data.
 * Runs on the calling thread, which must not be the main thread.
 */
public class DeregisterAccount {
    private static final String TAG = DeregisterAccount.class.getName();

    private final Context mContext;

    public DeregisterAccount(final Context context) {
        mContext = ServiceWrappingContext.create(context);
    }

    public void deregister(final String directedId, final Callback callback, final Tracer tracer) {
        final AmazonAccountManager accountManager = new AmazonAccountManager(mContext);
        // A missing or null id is refused before any server call is made.
        if (!accountManager.doesAccountExist(directedId)) {
            callback.onError(AccountsCallbackHelpers.getAccountManagerErrorBundle(
                    AccountManager.ERROR_CODE_BAD_ARGUMENTS, "The account to deregister does not exist"));
            return;
        }

        try {
            // The answer body is ignored; success means only that no exception was thrown.
            new AsyncAmazonWebserviceCaller(mContext, directedId, tracer).postJsonSynchronously("/auth/deregister",
                    new JSONObject(), true);
        } catch (final IOException | JSONException e) {
            MAPLog.e(TAG, "Deregistering " + directedId + " failed", e);
            callback.onError(AccountsCallbackHelpers.getErrorBundleForServerFailure(e));
            return;
        }

        // Marked before the removal, whose broadcast makes the Android account go too.
        final String displayName = BackwardsCompatiabilityHelper.getAccountWithDirectedId(mContext, directedId).name;
        new AccountRemovedFlagStore(mContext).markAccountRemoved(displayName);
        // After this, the storage no longer holds the id, which is the condition
        // shouldAccountBeRemoved checks before it agrees.
        accountManager.removeAccount(directedId);

        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        // Success is reported only after both local steps are done.
        callback.onSuccess(result);
    }
}
