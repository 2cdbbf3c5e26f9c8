/*
 * Reads an OAuth token synchronously with a bounded wait. After checking that the account exists,
 * it runs the lookup as a FutureTask on the background thread and blocks on it up to timeoutMs.
 * Failures from the task are unwrapped, so callers see the runtime exception itself, or a
 * MAPCallbackErrorException with an account manager error bundle, instead of an
 * ExecutionException.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;
import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.utils.KeyInfo;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TokenManagement {
    private final Context mContext;

    public TokenManagement(final Context context) {
        mContext = context;
    }

    /**
     * Looks the OAuth token up on a background thread and waits for it at most timeoutMs.
     *
     * @param options unused; may be null
     * @throws IllegalArgumentException for an account that does not exist
     * @throws NumberFormatException when the stored expiry of the token cannot be read
     * @throws MAPCallbackErrorException carrying the error bundle when the lookup fails
     */
    public String getValue(final String directedId, final String key, final Object options, final long timeoutMs)
            throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        // Checked on the calling thread before any background work, so an unknown account fails at
        // once.
        if (!new AmazonAccountManager(mContext).doesAccountExist(directedId)) {
            throw new IllegalArgumentException("The account does not exist");
        }

        final FutureTask<String> lookup = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws OAuthTokenManager.OAuthTokenManagerException {
                return new OAuthTokenManager(mContext).getOAuthToken(directedId, KeyInfo.parseKey(key), null);
            }
        });
        ThreadUtils.submitToBackgroundThread(lookup);
        try {
            // When timeoutMs passes without an answer, get throws TimeoutException to the caller.
            return lookup.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (final ExecutionException e) {
            // Runtime failures inside the lookup are rethrown unwrapped, which is how the
            // documented NumberFormatException reaches the caller.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof OAuthTokenManager.OAuthTokenManagerException) {
                final OAuthTokenManager.OAuthTokenManagerException failure =
                        (OAuthTokenManager.OAuthTokenManagerException) e.getCause();
                // The token manager's code and message are turned into the same error bundle shape
                // that account callbacks use.
                throw new MAPCallbackErrorException(AccountsCallbackHelpers.getAccountManagerErrorBundle(
                        failure.getErrorCode(), failure.getErrorMsg()));
            }
            // Any other checked cause stays wrapped in the ExecutionException.
            throw e;
        }
    }
}
