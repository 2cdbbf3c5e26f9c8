/*
 * Lets a small set of callers write credential entries for an existing account into DataStorage
 * through the ICredentialUpdater binder. Both binder methods reduce the request to a directed id
 * and pass it to CredentialUpdaterHelper. The helper checks the caller's signature and requires
 * the caller to be this process or one of the allowed packages. It also requires the account to
 * exist, encrypts two sensitive keys, and then stores every key. Each check and side effect sits
 * in a protected method, so a subclass can replace it.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.framework.DCPOnlyTokenEncryptor;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactory;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CredentialUpdaterService extends Service {

    private static final String TAG = CredentialUpdaterService.class.getName();

    /**
     * Compared by SecurityHelpers.isPkgsWhitelisted against the full list of calling packages that
     * getPkgList returns.
     */
    private static final Set<String> PACKAGES_ALLOWED_TO_UPDATE_CREDENTIAL = new HashSet<String>();
    static {
        PACKAGES_ALLOWED_TO_UPDATE_CREDENTIAL.addAll(Arrays.asList("com.amazon.dcp", "com.amazon.sso", "com.amazon.tcomm"));
    }

    private CredentialUpdaterHelper mCredentialUpdaterHelper;
    private final ICredentialUpdater mTransport = new ICredentialUpdater.Stub() {

        @Override
        public void updateCredentials(String accountType, String accountName,
                Bundle credentialData) throws RemoteException {
            // Stays null when name or type is missing or no account matches. The helper then
            // returns without writing or throwing.
            String directedId = null;
	        if (accountName != null && accountType != null) {
	            final Account account = new Account(accountName, accountType);
	            directedId = BackwardsCompatiabilityHelper.getDirectedId(CredentialUpdaterService.this, account);
	        }
            mCredentialUpdaterHelper.updateCredentials(directedId, credentialData);
        }

        @Override
        public void updateCredentialsByDirectedId(String directedId, Bundle credentialData) throws RemoteException {
            mCredentialUpdaterHelper.updateCredentials(directedId, credentialData);
        }
    };

    public static class CredentialUpdaterHelper {
        private final Context mContext;

        private final AmazonAccountManager mAmznAcctMan;
        private final DCPOnlyTokenEncryptor mDCPOnlyTokenEncryptor;
        private final DataStorage mDataStorage;

        public CredentialUpdaterHelper(Context ctx) {
            // The helper is built in onCreate from the application context. The account manager
            // and storage factory are looked up once by service name and reused for every call.
            mContext = ServiceWrappingContext.create(ctx);
            mAmznAcctMan = (AmazonAccountManager)mContext.getSystemService("dcp_amazon_account_man");
            DataStorageFactory factory = (DataStorageFactory)mContext.getSystemService("dcp_data_storage_factory");
            mDataStorage = factory.getDataStorage();
            mDCPOnlyTokenEncryptor = new DCPOnlyTokenEncryptor(mContext);
        }

        public void updateCredentials(String directedId, Bundle credentialData) {

            // This return comes before any caller check, so a call with null arguments neither
            // writes anything nor throws SecurityException.
            if (directedId == null || credentialData == null) {
                return;
            }

            checkCallerSignature();

            MAPLog.i(TAG, String.format("%s wants to update the credential.",
                    getCallingProcessName()));

            final String[] callingPkgs = getPkgList(mContext);

            // A call from this process skips the package allow-list. Because of short-circuiting,
            // the account-existence lookup runs only when the caller was already allowed.
            boolean shouldAllow = isSelfCalling()
                    || SecurityHelpers.isPkgsWhitelisted(Arrays.asList(callingPkgs), PACKAGES_ALLOWED_TO_UPDATE_CREDENTIAL);
            if (!shouldAllow) {
                MAPLog.e(TAG, String.format("Packages %s are not whitelisted to update credential.",
                        TextUtils.join(",", callingPkgs)));
            }
            shouldAllow = shouldAllow && isAmazonAccount(directedId);

            if (shouldAllow) {
                // Encrypt the adp token and device private key, if present.
                for (final String key : credentialData.keySet()) {
                    // Only these two keys have their values replaced with the encrypted form.
                    // Every other entry is stored exactly as the caller sent it.
                    final boolean encrypt = "com.amazon.dcp.sso.token.device.adptoken".equals(key) || "com.amazon.dcp.sso.token.device.privatekey".equals(key);
                    if (encrypt) {
                        final String encryptedToken = encryptData(credentialData.getString(key));
                        credentialData.putString(key, encryptedToken);
                    }

                }
                updateUserData(directedId, credentialData);
            }
            else {
                // The same bare exception is thrown for a disallowed caller and for an unknown
                // account.
                throw new SecurityException();
            }
        }

        protected void checkCallerSignature() {
            SecurityHelpers.checkCaller(mContext);
        }

        /**
         * Each value is read with getString, so a non-string entry comes back null and is stored
         * as null under its key.
         */
        protected void updateUserData(String directedId, Bundle credentialData) {
            for (String key : credentialData.keySet()) {
                String val = credentialData.getString(key);
                mDataStorage.setUserData(directedId, key, val);
            }
        }

        protected boolean isAmazonAccount(String directedId) {
            return mAmznAcctMan.doesAccountExist(directedId);
        }

        protected String getCallingProcessName() {
            String pkgName = SecurityHelpers.getCallingProcessName(mContext);
            if (pkgName == null) {
                // Without a resolvable name, the calling pid is used, for example "Unknown
                // (1234)", so the log line always names the caller.
                pkgName = String.format(Locale.US, "Unknown (%d)", Binder.getCallingPid());
            }
            return pkgName;
        }

        protected String encryptData(String data) {
            return mDCPOnlyTokenEncryptor.encryptToken(data);
        }


        protected String[] getPkgList(Context ctx) {
            return SecurityHelpers.getCallingPackages(ctx);
        }

        protected boolean isSelfCalling() {
            return SecurityHelpers.isSelfCalling();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is only available once the service is attached.
        mCredentialUpdaterHelper = new CredentialUpdaterHelper(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind intent gets the same binder; all access checks happen inside each call.
        return mTransport.asBinder();
    }

}
