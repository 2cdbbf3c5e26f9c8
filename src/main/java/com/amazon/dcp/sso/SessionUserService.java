/*
 * Adds, removes or replaces the device's session users, either from intents handled on the
 * service's worker thread or from calls over the bound ISessionUserChanger binder. Both paths turn
 * accounts into directed ids and delegate to a single SessionUserChanger, which onCreate creates.
 * That changer's listener sends the account-for-package-changed broadcast whenever the session
 * users change.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AccountStateBroadcasts;
import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.SessionUserChanger;
import com.amazon.identity.auth.device.framework.AmazonIntentService;
import com.amazon.identity.auth.device.utils.ArrayUtil;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;
import com.amazon.identity.snds.api.ParcelableAccount;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * ServiceIntent that can be used to perform Session User updates, either through intents or
 * through its bound ISessionUserChanger interface.
 */
public class SessionUserService extends AmazonIntentService {

    private static final String TAG = SessionUserService.class.getName();

    /**
     * Set to the service itself in the constructor. The package-private setters allow a different
     * context and changer to be supplied.
     */
    private Context mContext;

    private SessionUserChanger mSessionUserChanger;

    /**
     * Each binder method checks the caller against mContext before delegating to the changer. It
     * then converts the changer's returned directed id set back into accounts or a string array,
     * and a null set becomes a null array.
     */
    private ISessionUserChanger mTransport = new ISessionUserChanger.Stub() {

        @Override
        public ParcelableAccount[] removeSessionUsers(final ParcelableAccount[] accounts) throws RemoteException {
            SecurityHelpers.checkCaller(mContext);
            return fromAccounts(mSessionUserChanger.removeSessionUsers(toAccounts(accounts)));
        }

        @Override
        public ParcelableAccount[] changeSessionUsers(final ParcelableAccount[] accounts) throws RemoteException {
            SecurityHelpers.checkCaller(mContext);
            return fromAccounts(mSessionUserChanger.changeSessionUsers(toAccounts(accounts)));
        }

        @Override
        public ParcelableAccount[] addSessionUsers(final ParcelableAccount[] accounts) throws RemoteException {
            SecurityHelpers.checkCaller(mContext);
            return fromAccounts(mSessionUserChanger.addSessionUsers(toAccounts(accounts)));
        }

        @Override
        public String[] addSessionUserDirectedIds(final String[] directedIds) throws RemoteException {
            SecurityHelpers.checkCaller(mContext);
            return fromDirectedIds(mSessionUserChanger.addSessionUsers(ArrayUtil.asSet(directedIds)));
        }

        @Override
        public String[] removeSessionUserDirectedIds(final String[] directedIds) throws RemoteException {
            SecurityHelpers.checkCaller(mContext);
            return fromDirectedIds(mSessionUserChanger.removeSessionUsers(ArrayUtil.asSet(directedIds)));
        }

        @Override
        public String[] changeSessionUserDirectedIds(final String[] directedIds) throws RemoteException {
            SecurityHelpers.checkCaller(mContext);
            return fromDirectedIds(mSessionUserChanger.changeSessionUsers(ArrayUtil.asSet(directedIds)));
        }

        /**
         * Converts list of Accounts to list of directedIds.
         */
        private Set<String> toAccounts(final ParcelableAccount[] parcelableAccounts) {
            // When the account array converts to null, null is passed to the changer as is rather
            // than an empty set.
            final Account[] accounts = ParcelableAccount.toAccounts(parcelableAccounts);
            return accounts == null ? null : BackwardsCompatiabilityHelper.getDirectedIdsFromAndroidAccounts(mContext,
                    Arrays.asList(accounts));
        }

        /**
         * Converts list of directedIds to list of Accounts.
         */
        private ParcelableAccount[] fromAccounts(final Set<String> directedIds) {
            return directedIds == null ? null : ParcelableAccount.fromAccounts(BackwardsCompatiabilityHelper.fromDirectedIdToArrayListAccounts(
                    mContext, directedIds).toArray(new Account[0]));
        }

        /**
         * Converts list of directedIds to a string array.
         */
        private String[] fromDirectedIds(final Set<String> directedIds) {
            return directedIds == null ? null : directedIds.toArray(new String[0]);
        }
    };

    /**
     * mSessionUserChanger stays null until onCreate runs, so both intent handling and binder calls
     * depend on onCreate having been called first.
     */
    public SessionUserService() {
        super(SessionUserService.class.getSimpleName());
        setContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setSessionUserChanger(new SessionUserChanger(new AmazonAccountManager(mContext)));
    }

    void setContext(final Context context) {
        mContext = context;
    }

    /**
     * Installing the listener here means any changer set through this method, including the one
     * built in onCreate, sends the account-for-package-changed broadcast after each change.
     */
    void setSessionUserChanger(final SessionUserChanger sessionUserChanger) {
        mSessionUserChanger = sessionUserChanger;
        mSessionUserChanger.setListener(new SessionUserChanger.OnSessionUsersChangedListener() {

            @Override
            public void onChanged() {
                MAPLog.i(TAG, "Session User changed through back compat way. Notifying new multiple "
                        + "account system");
                AccountStateBroadcasts.sendAccountForPackageChangedBroadcast(mContext);
            }
        });
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind returns the same binder, which was created with the service instance.
        return mTransport.asBinder();
    }

    /**
     * A directed-id string array under "new.session.user.accounts" takes precedence. Account
     * objects under "session.user.accounts" are converted to directed ids only when that extra is
     * absent. With neither extra, nothing changes and an error is logged. An unrecognised action
     * is also only logged, even when ids were supplied.
     */
    @Override
    protected void protectedOnHandleIntent(final Intent intent) {
        final String action = intent.getAction();
        Set<String> directedIds = null;
        if (intent.hasExtra("new.session.user.accounts")) {
            directedIds = ArrayUtil.asSet(intent.getStringArrayExtra("new.session.user.accounts"));
        } else if (intent.hasExtra("session.user.accounts")) {
            final List<Account> accounts = intent.getParcelableArrayListExtra("session.user.accounts");
            directedIds = BackwardsCompatiabilityHelper.getDirectedIdsFromAndroidAccounts(mContext, accounts);
        }

        if (directedIds == null) {
            MAPLog.e(TAG, "Cannot change session users because no accounts specified");
        } else if ("com.amazon.dcp.sso.action.central.session.user.add".equals(action)) {
            mSessionUserChanger.addSessionUsers(directedIds);
        } else if ("com.amazon.dcp.sso.action.central.session.user.remove".equals(action)) {
            mSessionUserChanger.removeSessionUsers(directedIds);
        } else if ("com.amazon.dcp.sso.action.central.session.user.change".equals(action)) {
            mSessionUserChanger.changeSessionUsers(directedIds);
        } else {
            MAPLog.e(TAG, String.format("%s action not recongized", action));
        }
    }

}
