/*
 * Keeps the session user list as a JSON array in the anonymous account's user data. Every public
 * change reads the stored list and drops directed ids whose accounts no longer exist. It then
 * applies the change and hands the result to update, which writes and notifies only when the
 * pruned result differs from what is stored. All of this runs under one static lock, so
 * read-modify-write steps never interleave, even across instances.
 */
package com.amazon.identity.auth.accounts;

import com.amazon.identity.auth.device.utils.AccountConstants;
import com.amazon.identity.auth.device.utils.MAPLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the set of session users (directed ids of existing accounts) in the storage. Each change
 * returns the resulting set and, when the set changed, tells the listener.
 */
public class SessionUserChanger {

    private static final String TAG = SessionUserChanger.class.getName();

    private static final String KEY_SESSION_USERS = "com.amazon.identity.auth.accounts.session_users";
    private static final Object LOCK = new Object();

    private final AmazonAccountManager mAmazonAccountManager;
    /**
     * Called while LOCK is held, after the new set has been written.
     */
    private OnSessionUsersChangedListener mListener;

    public interface OnSessionUsersChangedListener {
        void onChanged();
    }

    public SessionUserChanger(final AmazonAccountManager amazonAccountManager) {
        mAmazonAccountManager = amazonAccountManager;
    }

    public void setListener(final OnSessionUsersChangedListener listener) {
        mListener = listener;
    }

    public Set<String> addSessionUsers(final Set<String> directedIds) {
        synchronized (LOCK) {
            final Set<String> sessionUsers = getSessionUsers();
            if (directedIds != null) {
                sessionUsers.addAll(directedIds);
            }
            return update(sessionUsers);
        }
    }

    public Set<String> removeSessionUsers(final Set<String> directedIds) {
        synchronized (LOCK) {
            final Set<String> sessionUsers = getSessionUsers();
            if (directedIds != null) {
                sessionUsers.removeAll(directedIds);
            }
            return update(sessionUsers);
        }
    }

    /**
     * Makes the given accounts the session users. Null changes nothing.
     */
    public Set<String> changeSessionUsers(final Set<String> directedIds) {
        synchronized (LOCK) {
            return update(directedIds == null ? getSessionUsers() : new HashSet<String>(directedIds));
        }
    }

    /**
     * Accounts removed since they became session users are no longer session users.
     */
    private Set<String> getSessionUsers() {
        final Set<String> sessionUsers = new HashSet<String>();
        final String stored = mAmazonAccountManager.getUserData(
                AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT, KEY_SESSION_USERS);
        if (stored != null) {
            try {
                final JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    sessionUsers.add(array.getString(i));
                }
            } catch (final JSONException e) {
                MAPLog.e(TAG, "The stored session users are not readable", e);
            }
        }
        sessionUsers.retainAll(mAmazonAccountManager.getAccounts());
        return sessionUsers;
    }

    private Set<String> update(final Set<String> sessionUsers) {
        // Ids may come straight from the caller through changeSessionUsers, so they are pruned
        // here too.
        sessionUsers.retainAll(mAmazonAccountManager.getAccounts());
        // Example: stored [a, b], account b removed, addSessionUsers({c}) reads {a} and adds c.
        // {a, c} differs from the stored {a}, so it is written and the listener is called.
        if (sessionUsers.equals(getSessionUsers())) {
            return sessionUsers;
        }
        mAmazonAccountManager.setUserData(AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT,
                KEY_SESSION_USERS, new JSONArray(sessionUsers).toString());
        if (mListener != null) {
            mListener.onChanged();
        }
        // Every caller gets a fresh mutable set, never one tied to storage.
        return sessionUsers;
    }
}
