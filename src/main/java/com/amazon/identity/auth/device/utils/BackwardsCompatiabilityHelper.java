/*
 * Translates between directed ids and Android Accounts by looking names up in the DataStorage from
 * DataStorageFactoryImpl. An Account is built from the stored display name with type
 * com.amazon.account, and the reverse direction accepts only that type. The set and list helpers
 * apply the single mapping to each element and drop elements the storage does not know. The
 * remaining helpers pass token expiry to the storage and fill AccountManager result bundles.
 */
package com.amazon.identity.auth.device.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.storage.CentralLocalDataStorage;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps between an account's directed id and its Android Account (display name,
 * "com.amazon.account") through the storage.
 */
public final class BackwardsCompatiabilityHelper {

    private static final String AMAZON_ACCOUNT_TYPE = "com.amazon.account";

    private BackwardsCompatiabilityHelper() {
    }

    public static String getDirectedId(final Context context, final Account account) {
        // A null account maps to null instead of throwing.
        return account == null ? null : getDirectedId(context, account.type, account.name);
    }

    public static String getDirectedId(final Context context, final String accountType, final String accountName) {
        // Accounts of any other type map to null without a storage lookup.
        if (!AMAZON_ACCOUNT_TYPE.equals(accountType) || accountName == null) {
            return null;
        }
        return getDataStorage(context).getDirectedId(accountName);
    }

    /**
     * Accounts that the storage does not know are left out. A null list gives null.
     */
    public static Set<String> getDirectedIdsFromAndroidAccounts(final Context context, final List<Account> accounts) {
        if (accounts == null) {
            return null;
        }
        // A set, so two Accounts that map to the same directed id give one entry, and the result
        // can be smaller than the list.
        final Set<String> directedIds = new HashSet<String>();
        for (final Account account : accounts) {
            final String directedId = getDirectedId(context, account);
            if (directedId != null) {
                directedIds.add(directedId);
            }
        }
        return directedIds;
    }

    /**
     * Directed ids that the storage does not know are left out.
     */
    public static ArrayList<Account> fromDirectedIdToArrayListAccounts(final Context context, final Set<String> directedIds) {
        final ArrayList<Account> accounts = new ArrayList<Account>();
        // Unlike getDirectedIdsFromAndroidAccounts, a null input is not accepted: iterating a null
        // set throws NullPointerException.
        for (final String directedId : directedIds) {
            // Each id is looked up separately, and the output order follows the set's iteration
            // order.
            final Account account = getAccountWithDirectedId(context, directedId);
            if (account != null) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    public static Account getAccountWithDirectedId(final Context context, final String directedId) {
        final String displayName = getDataStorage(context).getDisplayName(directedId);
        // A new Account is built on every call; two calls give equal but distinct objects.
        return displayName == null ? null : new Account(displayName, AMAZON_ACCOUNT_TYPE);
    }

    /**
     * Expires every token of the account that holds the given value, as AccountManager's
     * invalidateAuthToken does.
     */
    public static void expireTokenValue(final Context context, final String directedId, final String tokenValue) {
        final DataStorage dataStorage = getDataStorage(context);
        // Only CentralLocalDataStorage offers expiry by value; with any other storage the call
        // does nothing.
        if (dataStorage instanceof CentralLocalDataStorage) {
            ((CentralLocalDataStorage) dataStorage).expireTokenValue(directedId, tokenValue);
        }
    }

    /**
     * Adds the account name and type that AccountManager expects in a successful result.
     */
    public static void addAccountManagerSuccessInformation(final Context context, final String directedId,
            final Bundle bundle) {
        final Account account = getAccountWithDirectedId(context, directedId);
        // When the directed id has no stored display name, the bundle is left unchanged.
        if (account != null) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        }
    }

    /**
     * Fetched on every call, so a new application context picks up DataStorageFactoryImpl's new
     * storage.
     */
    private static DataStorage getDataStorage(final Context context) {
        return DataStorageFactoryImpl.getInstance(context).getDataStorage();
    }
}
