/*
 * Adapts the string-based ISubAuthenticator binder interface to abstract methods that take an
 * android.accounts.Account. getIBinder builds a Stub whose three calls each run
 * SecurityHelpers.checkCaller against the stored context first, then build the Account from the
 * name and type, and then delegate to the subclass. Subclasses implement the three operations and
 * answer through the response they are given.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.amazon.dcp.sso.IAmazonAccountAuthenticator;
import com.amazon.dcp.sso.ISubAuthenticator;
import com.amazon.dcp.sso.ISubAuthenticatorResponse;
import com.amazon.identity.auth.device.utils.SecurityHelpers;

/**
 * A sub-authenticator that works on Android accounts. Its binder takes the calls of the account
 * authenticator, which names the account by type and name, from trusted callers only.
 */
public abstract class AbstractSubAuthenticator {
    /**
     * Used only for the caller check inside the binder.
     */
    private final Context mContext;

    public AbstractSubAuthenticator(final Context context) {
        mContext = context;
    }

    /**
     * Called on the thread that delivered the binder call, after the caller check has returned.
     */
    public abstract void getAuthToken(ISubAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options, IAmazonAccountAuthenticator authenticator);

    public abstract void updateAuthToken(ISubAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options, IAmazonAccountAuthenticator authenticator);

    public abstract void getAccountRemovalAllowed(ISubAuthenticatorResponse response, Account account);

    /**
     * Each call returns a new Stub, and every Stub shares this instance and its context.
     */
    public IBinder getIBinder() {
        return new ISubAuthenticator.Stub() {
            @Override
            public void getAuthToken(final ISubAuthenticatorResponse response, final String accountType,
                    final String accountName, final String authTokenType, final Bundle options,
                    final IAmazonAccountAuthenticator authenticator) {
                // The check comes first, so the subclass method only runs after it returns.
                SecurityHelpers.checkCaller(mContext);
                // Account takes the name first and the type second, the reverse of the binder's
                // argument order.
                AbstractSubAuthenticator.this.getAuthToken(response, new Account(accountName, accountType),
                        authTokenType, options, authenticator);
            }

            @Override
            public void updateAuthToken(final ISubAuthenticatorResponse response, final String accountType,
                    final String accountName, final String authTokenType, final Bundle options,
                    final IAmazonAccountAuthenticator authenticator) {
                SecurityHelpers.checkCaller(mContext);
                AbstractSubAuthenticator.this.updateAuthToken(response, new Account(accountName, accountType),
                        authTokenType, options, authenticator);
            }

            @Override
            public void getAccountRemovalAllowed(final ISubAuthenticatorResponse response, final String accountType,
                    final String accountName) {
                // Removal questions pass the same check as token requests.
                SecurityHelpers.checkCaller(mContext);
                AbstractSubAuthenticator.this.getAccountRemovalAllowed(response, new Account(accountName, accountType));
            }
        };
    }
}
