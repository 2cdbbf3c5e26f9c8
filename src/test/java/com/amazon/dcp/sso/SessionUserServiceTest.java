/*
 * Exercises SessionUserService, which keeps the set of session users among registered accounts.
 * Its binder can add, remove or replace (change) users, either by directed ID or as
 * ParcelableAccount. Each binder call returns the whole resulting set, and unknown IDs are
 * dropped. A change to the set sends an account-for-package-changed broadcast, and a call that
 * leaves the set unchanged sends none. The same operations arrive as Intents through
 * onStartCommand, which are handled asynchronously and in order, so that test polls the set
 * through the binder.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.snds.api.ParcelableAccount;
import com.amazon.imp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SessionUserServiceTest {

    private static final String ALICE = "amzn1.account.A";
    private static final String BOB = "amzn1.account.B";
    private static final Account ALICE_ACCOUNT = new Account("alice", "com.amazon.account");
    private static final Account BOB_ACCOUNT = new Account("bob", "com.amazon.account");
    private static final String ACCOUNT_FOR_PACKAGE_CHANGED = "com.amazon.identity.auth.account.for.package.changed";

    private final Application mContext = RuntimeEnvironment.getApplication();
    private ISessionUserChanger mChanger;

    @Before
    public void setUp() {
        final AmazonAccountManager amazonAccountManager = new AmazonAccountManager(mContext);
        amazonAccountManager.addAccount(ALICE, "alice", null, false);
        // Neither account is a session user after setUp, as the first add's result shows, whatever
        // the last argument sets.
        amazonAccountManager.addAccount(BOB, "bob", null, true);
        final SessionUserService service = Robolectric.buildService(SessionUserService.class).create().get();
        mChanger = ISessionUserChanger.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void binderChangesSessionUsersAndReturnsTheResult() throws Exception {
        // The unknown directed ID is dropped, so only ALICE is added. Each call's result then
        // reflects the previous one, e.g. adding BOB gives both and removing ALICE leaves BOB.
        assertArrayEquals(new String[] {ALICE}, mChanger.addSessionUserDirectedIds(new String[] {ALICE, "amzn1.account.gone"}));
        assertEquals(set(ALICE_ACCOUNT, BOB_ACCOUNT), accounts(mChanger.addSessionUsers(parcelable(BOB_ACCOUNT))));
        assertArrayEquals(new String[] {BOB}, mChanger.removeSessionUserDirectedIds(new String[] {ALICE}));
        // change replaces the whole set rather than adding to it, so BOB is gone afterwards.
        assertEquals(set(ALICE_ACCOUNT), accounts(mChanger.changeSessionUsers(parcelable(ALICE_ACCOUNT))));
        assertEquals(set(), accounts(mChanger.removeSessionUsers(parcelable(ALICE_ACCOUNT))));
        assertArrayEquals(new String[] {BOB}, mChanger.changeSessionUserDirectedIds(new String[] {BOB}));
        assertTrue(broadcastSent());
    }

    @Test
    public void unchangedSessionUsersSendNoBroadcast() throws Exception {
        // Removing a user who is not in the set returns the unchanged empty set and sends no
        // broadcast.
        assertArrayEquals(new String[0], mChanger.removeSessionUserDirectedIds(new String[] {ALICE}));
        assertFalse(broadcastSent());
    }

    @Test
    public void intentsChangeSessionUsers() throws Exception {
        // A second service instance acts on the same stored set that mChanger reads.
        final SessionUserService service = Robolectric.buildService(SessionUserService.class).create().get();
        final Intent add = new Intent("com.amazon.dcp.sso.action.central.session.user.add");
        add.putExtra("new.session.user.accounts", new String[] {ALICE});
        service.onStartCommand(add, 0, 1);
        TestSupport.waitFor(() -> sessionUsers().equals(set(ALICE)));

        final Intent change = new Intent("com.amazon.dcp.sso.action.central.session.user.change");
        // change takes Account parcelables under "session.user.accounts", while add and remove
        // take directed IDs under "new.session.user.accounts".
        change.putParcelableArrayListExtra("session.user.accounts", new ArrayList<Account>(Arrays.asList(BOB_ACCOUNT)));
        service.onStartCommand(change, 0, 2);
        TestSupport.waitFor(() -> sessionUsers().equals(set(BOB)));

        // Intents are handled in order: had the one without accounts cleared the set, Alice would be alone.
        service.onStartCommand(new Intent("com.amazon.dcp.sso.action.central.session.user.change"), 0, 3);
        service.onStartCommand(add, 0, 4);
        TestSupport.waitFor(() -> sessionUsers().equals(set(ALICE, BOB)));

        final Intent remove = new Intent("com.amazon.dcp.sso.action.central.session.user.remove");
        remove.putExtra("new.session.user.accounts", new String[] {BOB});
        service.onStartCommand(remove, 0, 5);
        TestSupport.waitFor(() -> sessionUsers().equals(set(ALICE)));
    }

    /**
     * Adding an empty array changes nothing and returns the current set. Checked exceptions are
     * rethrown as AssertionError so the call fits in waitFor lambdas.
     */
    private Set<String> sessionUsers() {
        try {
            return set(mChanger.addSessionUserDirectedIds(new String[0]));
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ParcelableAccount[] parcelable(final Account account) {
        return ParcelableAccount.fromAccounts(new Account[] {account});
    }

    private static Set<Account> accounts(final ParcelableAccount[] parcelableAccounts) {
        return set(ParcelableAccount.toAccounts(parcelableAccounts));
    }

    /**
     * True when at least one broadcast with that action has been sent since the test began.
     */
    private boolean broadcastSent() {
        return !TestSupport.broadcasts(mContext, ACCOUNT_FOR_PACKAGE_CHANGED).isEmpty();
    }

    /**
     * Builds a HashSet, so order and duplicates in the arrays compared do not matter.
     */
    @SafeVarargs
    private static <T> Set<T> set(final T... values) {
        return new HashSet<T>(Arrays.asList(values));
    }
}
