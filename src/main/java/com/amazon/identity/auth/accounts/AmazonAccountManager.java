/*
 * Wraps the shared DataStorage for account records and per-account user data. The primary account
 * is stored as user data of the anonymous account and is reported only while that account still
 * exists in the storage. addAccount and removeAccount each update the storage, adjust the primary
 * account under a class-wide lock, and send a broadcast that carries the directed id.
 */
package com.amazon.identity.auth.accounts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.AccountConstants;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.util.Set;

/**
 * The accounts of this device, kept in the storage. The first account added as primary (not
 * secondary) is the device's primary account, which is also the current account.
 */
public class AmazonAccountManager {

    private static final String TAG = AmazonAccountManager.class.getName();

    private static final String KEY_PRIMARY_ACCOUNT = "com.amazon.identity.auth.accounts.primary_account";
    private static final String EXTRA_DIRECTED_ID = "com.amazon.dcp.sso.extra.account.directed_id";
    /**
     * Static, so the check-then-set of the primary account is serialized across all instances in
     * this process.
     */
    private static final Object PRIMARY_LOCK = new Object();

    private final Context mContext;
    private final DataStorage mDataStorage;

    public AmazonAccountManager(final Context context) {
        mContext = context;
        mDataStorage = DataStorageFactoryImpl.getInstance(context).getDataStorage();
    }

    /**
     * Null while the device has no primary account.
     */
    public String getDevicePrimaryAmazonAccount() {
        final String primary = mDataStorage.getUserData(AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT,
                KEY_PRIMARY_ACCOUNT);
        // A stored id whose account has since gone reads as null, so callers never get a missing
        // account as primary.
        return doesAccountExist(primary) ? primary : null;
    }

    public Set<String> getAccounts() {
        return mDataStorage.getAccounts();
    }

    public boolean doesAccountExist(final String directedId) {
        // Null is never an account; each call reads the full account set from the storage.
        return directedId != null && mDataStorage.getAccounts().contains(directedId);
    }

    public String getUserData(final String directedId, final String key) {
        return mDataStorage.getUserData(directedId, key);
    }

    public void setUserData(final String directedId, final String key, final String value) {
        mDataStorage.setUserData(directedId, key, value);
    }

    /**
     * Stores the account with its user data (string values). Unless added as secondary, it becomes
     * the primary account when the device has none.
     */
    public void addAccount(final String directedId, final String displayName, final Bundle userData,
            final boolean asSecondary) {
        mDataStorage.addAccount(directedId, displayName);
        if (userData != null) {
            for (final String key : userData.keySet()) {
                // getString gives null for a value that is not a String, and that null is stored.
                mDataStorage.setUserData(directedId, key, userData.getString(key));
            }
        }
        if (!asSecondary) {
            synchronized (PRIMARY_LOCK) {
                // The check and the set share the lock, so of two concurrent primary additions
                // only the first becomes primary.
                if (getDevicePrimaryAmazonAccount() == null) {
                    setPrimary(directedId);
                }
            }
        }
        MAPLog.i(TAG, "Account added");
        sendAccountBroadcast("com.amazon.identity.auth.account.added.on.device", directedId);
    }

    public void removeAccount(final String directedId) {
        synchronized (PRIMARY_LOCK) {
            if (directedId != null && directedId.equals(getDevicePrimaryAmazonAccount())) {
                // Clearing promotes no other account; the next primary addition takes the role.
                setPrimary(null);
            }
        }
        // The storage removal runs outside the lock, after the primary account has been cleared.
        mDataStorage.removeAccount(directedId);
        MAPLog.i(TAG, "Account removed");
        sendAccountBroadcast("com.amazon.identity.auth.account.removed.on.device", directedId);
    }

    private void setPrimary(final String directedId) {
        mDataStorage.setUserData(AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT, KEY_PRIMARY_ACCOUNT,
                directedId);
    }

    private void sendAccountBroadcast(final String action, final String directedId) {
        final Intent intent = new Intent(action);
        // Receivers read the affected account from this extra.
        intent.putExtra(EXTRA_DIRECTED_ID, directedId);
        mContext.sendBroadcast(intent);
    }
}
