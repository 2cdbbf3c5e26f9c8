/*
 * Checks that AccountManagerStubber mirrors the accounts stored by AmazonAccountManager into
 * Android's AccountManager, using each account's display name under the com.amazon.account type,
 * and resyncs when accounts are added or removed. The stubber's static singleton is reset before
 * init so that the test starts from a known state in this test's context. Syncing happens
 * asynchronously, so each step waits until the stub names equal the expected set.
 */
package com.amazon.identity.auth.device.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.imp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerStubberTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AccountManager mAccountManager = AccountManager.get(mContext);

    @Test
    public void mirrorsStoredAccountsAndResyncsOnAccountBroadcasts() throws Exception {
        final AmazonAccountManager amazonAccountManager = new AmazonAccountManager(mContext);
        amazonAccountManager.addAccount("amzn1.account.A", "alice", null, false);
        // This stub has no stored account behind it, so the first sync must drop it and leave only
        // alice.
        mAccountManager.addAccountExplicitly(new Account("stale", "com.amazon.account"), null, null);

        // The application may already have set the stubber up, in this or an earlier test's context.
        final Field instance = AccountManagerStubber.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        final AccountManagerStubber started = (AccountManagerStubber) instance.get(null);
        if (started != null) {
            try {
                // The old instance is unregistered before its field is cleared, so only the
                // instance that init creates is left receiving in this context.
                mContext.unregisterReceiver(started);
            } catch (final IllegalArgumentException registeredInAnotherContext) {
                // an earlier test's application holds it
            }
        }
        // Clearing the static field lets init start from no instance at all.
        instance.set(null, null);
        AccountManagerStubber.init(mContext);
        TestSupport.waitFor(() -> stubNames().equals(set("alice")));

        amazonAccountManager.addAccount("amzn1.account.B", "bob", null, true);
        TestSupport.waitFor(() -> stubNames().equals(set("alice", "bob")));

        amazonAccountManager.removeAccount("amzn1.account.A");
        TestSupport.waitFor(() -> stubNames().equals(set("bob")));
    }

    /**
     * A ConcurrentModificationException while the stubber is rewriting accounts yields an empty
     * set. Every expected set is non-empty, so an empty set never matches and waitFor simply tries
     * again.
     */
    private Set<String> stubNames() {
        final Set<String> names = new HashSet<String>();
        try {
            for (final Account account : mAccountManager.getAccountsByType("com.amazon.account")) {
                names.add(account.name);
            }
        } catch (final ConcurrentModificationException syncing) {
            names.clear();
        }
        return names;
    }

    private static Set<String> set(final String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }
}
