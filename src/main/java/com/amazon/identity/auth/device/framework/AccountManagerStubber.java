/*
 * Mirrors the account names held in central local data storage into the system AccountManager as
 * bare accounts of type "com.amazon.account", adding names it lacks and removing names storage no
 * longer has. init builds a single shared instance, but only when the data storage is a
 * CentralLocalDataStorage. It registers that instance for the account added and removed broadcasts
 * and starts a first sync. Each sync hands run to ThreadUtils for background execution, and run
 * diffs the two name sets, adding first and then removing.
 */
package com.amazon.identity.auth.device.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.identity.auth.device.storage.CentralLocalDataStorage;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AccountManagerStubber extends BroadcastReceiver implements Runnable {
	private static final String TAG = AccountManagerStubber.class.getName();
	private final DataStorage mDataStorage;
	private final AccountManager mAccountManager;

	/**
	 * Set at most once, under init's lock; it stays null when storage is not central, so each
	 * later init call repeats the storage check.
	 */
	private static AccountManagerStubber sInstance;

	/**
	 * Package-private so callers can supply the storage and account manager directly instead of
	 * going through init.
	 */
	AccountManagerStubber(final DataStorage dataStorage, final AccountManager accountManager) {
		mDataStorage = dataStorage;
		mAccountManager = accountManager;
	}

	public static synchronized void init(final Context context) {
		if (sInstance == null) {
			final Context appContext = context.getApplicationContext();

			final DataStorage dataStorage = ServiceWrappingContext.create(appContext).getDataStorage();
			if (!(dataStorage instanceof CentralLocalDataStorage)) {
				// Stubbing only applies to the central local data storage
				return;
			}

			final AccountManager accountManager = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);
			final AccountManagerStubber accountManagerStubber = new AccountManagerStubber(dataStorage, accountManager);
			sInstance = accountManagerStubber;

			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.amazon.identity.auth.account.added.on.device");
			filter.addAction("com.amazon.identity.auth.account.removed.on.device");

			// Registered on the application context, so the receiver is not bound to the lifetime
			// of the caller's context.
			appContext.registerReceiver(accountManagerStubber, filter);

			// The first sync reconciles changes made before the receiver was registered.
			accountManagerStubber.syncAccountsAsynchronously();
		}
	}

	public void syncAccountsAsynchronously() {
		ThreadUtils.submitToBackgroundThread(this);
	}

	@Override
	public void run() {
		// Each run compares full snapshots, so repeated or overlapping triggers just recompute the
		// same diff.
		final Set<String> dataStorageAccountNames = mDataStorage.getAccountNames();
		final Account[] existingAccounts = mAccountManager.getAccountsByType("com.amazon.account");

		final Set<String> accountManagerAccountNames = new HashSet<String>();
		for (final Account existingAccount : existingAccounts) {
			accountManagerAccountNames.add(existingAccount.name);
		}

		createStubsForNewAccounts(dataStorageAccountNames, accountManagerAccountNames);
		// Example: storage {A,B} and AccountManager {B,C} add A, remove C and leave B untouched.
		removeStubsForDeletedAccounts(dataStorageAccountNames, accountManagerAccountNames);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The intent's action and extras are ignored, so an add and a remove both trigger the same
		// full sync.
		syncAccountsAsynchronously();
	}

	private void removeStubsForDeletedAccounts(final Set<String> dataStorageAccountNames, final Set<String> accountManagerAccountNames) {
		for (final String potentiallyDeletedAccountName : accountManagerAccountNames) {
			if (!dataStorageAccountNames.contains(potentiallyDeletedAccountName)) {
				final Account stubToDelete = new Account(potentiallyDeletedAccountName, "com.amazon.account");
				// Removal completes asynchronously, and the callback runs on the handler from
				// getMapLooperHandler.
				mAccountManager.removeAccount(stubToDelete, new AccountManagerCallback<Boolean>() {
					@Override
					public void run(final AccountManagerFuture<Boolean> future) {
						try {
							// The zero timeout only collects the finished outcome; a failure is
							// logged and is retried only by a later sync.
							future.getResult(0, TimeUnit.MILLISECONDS);
						} catch (final Exception e) {
							MAPLog.w(TAG, "Error removing account", e);
						}
					}
				}, ThreadUtils.getMapLooperHandler());
			}
		}
	}

	private void createStubsForNewAccounts(final Set<String> dataStorageAccountNames, final Set<String> accountManagerAccountNames) {
		for (final String newAccountName : dataStorageAccountNames) {
			if (!accountManagerAccountNames.contains(newAccountName)) {
				final Account toBeAdded = new Account(newAccountName, "com.amazon.account");
				// The stub gets no password and no user data, only a name and type; the boolean
				// result is ignored, so a failed add is skipped silently.
				mAccountManager.addAccountExplicitly(toBeAdded, null, null);
			}
		}
	}
}
