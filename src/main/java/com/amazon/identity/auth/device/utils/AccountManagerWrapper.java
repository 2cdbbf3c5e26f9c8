/*
 * Answers account questions for a context. Existence comes from Android's AccountManager, while
 * user data comes from DataStorage after BackwardsCompatiabilityHelper maps the Account to its
 * directed id.
 */
package com.amazon.identity.auth.device.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;

import java.util.Arrays;

/**
 * Android's AccountManager, as the authenticator sees it: AccountManagerStubber mirrors the stored
 * accounts into it, so it answers whether an account exists, while user data is read from the
 * storage under the account's directed id.
 */
public class AccountManagerWrapper {

    private final Context mContext;
    private final AccountManager mAccountManager;

    AccountManagerWrapper(final Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    /**
     * Each call builds a new wrapper; nothing is cached between calls.
     */
    public static AccountManagerWrapper get(final Context context) {
        return new AccountManagerWrapper(context);
    }

    public boolean doesAccountExist(final Account account) {
        // Existence is judged by Account equality, meaning name and type, among accounts of that
        // type. A null account is never found.
        return account != null && Arrays.asList(mAccountManager.getAccountsByType(account.type)).contains(account);
    }

    public String getUserData(final Account account, final String key) {
        // Only accounts of type com.amazon.account whose display name the storage knows map to a
        // directed id. Anything else returns null before storage is read.
        final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
        if (directedId == null) {
            return null;
        }
        return DataStorageFactoryImpl.getInstance(mContext).getDataStorage().getUserData(directedId, key);
    }
}
