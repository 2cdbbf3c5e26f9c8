/*
 * Keeps one boolean per account display name in private shared preferences. DeregisterAccount sets
 * the flag before removing an account, and shouldAccountBeRemoved consumes it when the Android
 * account is checked later.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;

/**
 * Remembers the Android accounts whose Amazon account was already deregistered here, so that
 * removing them from AccountManager needs no second deregistration.
 */
public class AccountRemovedFlagStore {
    private static final String PREFS_NAME = AccountRemovedFlagStore.class.getName();

    private final Context mContext;
    private final SharedPreferences mPreferences;

    public AccountRemovedFlagStore(final Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void markAccountRemoved(final String displayName) {
        // apply writes to disk asynchronously, but reads through the same preferences see the flag
        // at once.
        mPreferences.edit().putBoolean(displayName, true).apply();
    }

    /**
     * True, once, for a marked account that the storage no longer holds; a marked name that was
     * registered again since is not removed.
     */
    public boolean shouldAccountBeRemoved(final Account account) {
        if (account == null || !mPreferences.getBoolean(account.name, false)) {
            return false;
        }
        // The flag is cleared before the storage check, so a second call for the same name answers
        // false.
        mPreferences.edit().remove(account.name).apply();
        return BackwardsCompatiabilityHelper.getDirectedId(mContext, account) == null;
    }
}
