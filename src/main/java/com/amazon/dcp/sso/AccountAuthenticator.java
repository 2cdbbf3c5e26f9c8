/*
 * Implements the Android account authenticator by routing each request to one of two back ends.
 * Adding an account, removing an account and updating credentials for keys that accept it go to
 * AccountManagerLogic. Their asynchronous answers are relayed to the caller by an adapter that
 * turns Callback results into AccountAuthenticatorResponse calls. Token requests are either
 * answered at once from the account's stored user data or forwarded, through two credentials
 * actions, to sub-authenticators held in a registry. Binding registers a package-change receiver
 * that keeps that registry rescanned, and unbinding removes it. confirmCredentials, editProperties
 * and hasFeatures only report an unsupported operation.
 */
package com.amazon.dcp.sso;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AccountAuthenticatorResponseWrapper;
import com.amazon.identity.auth.accounts.AccountManagerLogic;
import com.amazon.identity.auth.accounts.AccountRegistrar;
import com.amazon.identity.auth.accounts.AccountRemovedFlagStore;
import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;
import com.amazon.identity.auth.accounts.DeregisterAccount;
import com.amazon.identity.auth.accounts.SubAuthenticatorRegistry;
import com.amazon.identity.auth.attributes.CustomerAttributeStoreKeyUtils;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.api.SigninOption;
import com.amazon.identity.auth.device.framework.AndroidUser;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.framework.UserManagerWrapper;
import com.amazon.identity.auth.device.metrics.SSOMetrics;
import com.amazon.identity.auth.device.utils.AccountManagerWrapper;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.KeyInfo;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ResourceHelper;
import com.amazon.identity.platform.metric.MetricsHelper;
import com.amazon.identity.platform.metric.PlatformMetricsTimer;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = AccountAuthenticator.class.getName();
    private final Context mContext;
    private final SubAuthenticatorRegistry mRegistry;
    /**
     * Forwards token requests that cannot be answered from stored user data to a
     * sub-authenticator.
     */
    private final SubAuthenticatorCredentialsAction mGetAuthTokenAction;
    /**
     * Forwards credential updates whose key AccountManagerLogic does not handle to a
     * sub-authenticator.
     */
    private final SubAuthenticatorCredentialsAction mUpdateAuthTokenAction;
    /**
     * Null while unbound; onBind uses a non-null value to avoid registering a second receiver.
     */
    private BroadcastReceiver mPackageNotificationReceiver;
    private final AccountManagerWrapper mAccountMan;
    private final AccountManagerLogic mAcctManLogic;
    private final UserManagerWrapper mUserManagerWrapper;

    /**
     * Builds the real collaborators from the wrapping context and passes them to the package
     * constructor.
     */
    public AccountAuthenticator(final ServiceWrappingContext context) {
        this(context, new SubAuthenticatorRegistry(context), AccountManagerWrapper.get(context),
                AccountManagerLogic.getInstance(context), new UserManagerWrapper(context));
        // Both objects are constructed only for the effect of their constructors; no reference to
        // either is kept.
        new DeregisterAccount(context);
        new AccountRegistrar(context);
    }

    /* package */ AccountAuthenticator(final Context context, final SubAuthenticatorRegistry registry,
                                       final AccountManagerWrapper accountManager,
                                       final SubAuthenticatorCredentialsAction getAuthTokenAction,
                                       final SubAuthenticatorCredentialsAction updateAuthTokenAction,
                                       final AccountManagerLogic acctManLogic,
                                       final UserManagerWrapper userManagerWrapper) {
        // Takes every collaborator, including both credentials actions, ready-made from the
        // caller.
        super(context);
        mContext = context;
        mRegistry = registry;
        mAccountMan = accountManager;
        mGetAuthTokenAction = getAuthTokenAction;
        mUpdateAuthTokenAction = updateAuthTokenAction;
        mAcctManLogic = acctManLogic;
        mUserManagerWrapper = userManagerWrapper;
    }

    /* package */ AccountAuthenticator(final Context context, final SubAuthenticatorRegistry registry,
                                       final AccountManagerWrapper accountManager,
                                       final AccountManagerLogic acctManLogic,
                                       final UserManagerWrapper userManagerWrapper) {
        // The two actions built here differ only in the sub-authenticator method they call and in
        // the SSOMetrics counters and timers they report to.
        this(context, registry, accountManager, new SubAuthenticatorCredentialsAction(context, registry, "getAuthToken") {
                 @Override
                 public void doAction(final ISubAuthenticator subAuthenticator, final String packageName, final String authTokenType,
                                      final Account account, final Bundle options, final ISubAuthenticatorResponse response,
                                      final IAmazonAccountAuthenticator authenticator)
                         throws RemoteException {
                     MAPLog.i(TAG, String.format("%s: Calling %s for type: %s", packageName, mActionName, authTokenType));
                     // Passes the account's type and name as separate strings rather than the
                     // Account object.
                     subAuthenticator.getAuthToken(response, account.type, account.name, authTokenType, options, authenticator);
                 }

                 // The base action calls these hooks to report the outcome and to time the request
                 // under the getAuthToken metrics.
                 @Override
                 protected void reportSuccessMetric(final String packageName) {
                     SSOMetrics.getAuthTokenSuccess(packageName);
                 }

                 @Override
                 protected void reportFailureMetric(final String packageName,
                                                    final SSOMetrics.CredentialActionFailureReason reason) {
                     SSOMetrics.getAuthTokenFailure(packageName, reason);
                 }

                 @Override
                 protected void reportFailureMetric(final String packageName,
                                                    final SSOMetrics.AccountManagerFailure reason) {
                     SSOMetrics.getAuthTokenFailure(packageName, reason);
                 }

                 @Override
                 protected PlatformMetricsTimer getRequestTimer(final String packageName) {
                     return SSOMetrics.getAuthTokenTimer(packageName);
                 }

                 @Override
                 protected PlatformMetricsTimer getRequestSuccessTimer(final String packageName) {
                     return SSOMetrics.getAuthTokenSuccessTimer(packageName);
                 }
             }, new SubAuthenticatorCredentialsAction(context, registry, "updateCredentials") {
                 @Override
                 public void doAction(final ISubAuthenticator subAuthenticator, final String packageName, final String authTokenType,
                                      final Account account, final Bundle options, final ISubAuthenticatorResponse response,
                                      final IAmazonAccountAuthenticator authenticator)
                         throws RemoteException {
                     MAPLog.i(TAG, String.format("%s: Calling %s for type: %s", packageName, mActionName, authTokenType));
                     // Same call shape as the getAuthToken action, but invokes updateAuthToken on
                     // the sub-authenticator.
                     subAuthenticator.updateAuthToken(response, account.type, account.name, authTokenType, options, authenticator);
                 }

                 @Override
                 protected void reportSuccessMetric(final String packageName) {
                     SSOMetrics.updateCredentialsSuccess(packageName);
                 }

                 @Override
                 protected void reportFailureMetric(final String packageName,
                                                    final SSOMetrics.CredentialActionFailureReason reason) {
                     SSOMetrics.updateCredentialsFailure(packageName, reason);
                 }

                 @Override
                 protected void reportFailureMetric(final String packageName,
                                                    final SSOMetrics.AccountManagerFailure reason) {
                     SSOMetrics.updateCredentialsFailure(packageName, reason);
                 }

                 @Override
                 protected PlatformMetricsTimer getRequestTimer(final String packageName) {
                     return SSOMetrics.updateCredentialsTimer(packageName);
                 }

                 @Override
                 protected PlatformMetricsTimer getRequestSuccessTimer(final String packageName) {
                     return SSOMetrics.updateCredentialsSuccessTimer(packageName);
                 }
             },
             acctManLogic, userManagerWrapper);
    }

    // Creates and adds an account to the device.
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                             final String authTokenType, final String[] requiredFeatures,
                             final Bundle options) throws NetworkErrorException {
        // Logs any runtime failure and rethrows it unchanged, so AccountManager still sees the
        // exception.
        try {
            final Tracer tracer = Tracer.getNewTracer("AccountAuthenticator:AddAccount");
            MAPLog.i(TAG, "addAccount from MAP Account Authenticator");
            RegistrationType registrationType = null;

            // An explicit "registration_type" option wins. Otherwise the type is inferred from the
            // other options in a fixed order. For example, options with "authAccount", "password"
            // and the device-secret flag resolve to WITH_LOGIN_CREDENTIALS, because the
            // credentials test runs first.
            if (options != null) {
                registrationType = RegistrationType.fromName(options.getString("registration_type"));
                if (registrationType == null) {
                    final boolean canLoginWithCreds = options.containsKey("authAccount") && options.containsKey("password");
                    if (canLoginWithCreds) {
                        registrationType = RegistrationType.WITH_LOGIN_CREDENTIALS;
                    } else if (options.getBoolean("com.amazon.dcp.sso.AddAccountUsingDeviceSecret", false)) {
                        registrationType = RegistrationType.WITH_DEVICE_SECRET;
                    } else if (options.containsKey("com.amazon.dcp.sso.AddAccount.options.ATMain")) {
                        registrationType = RegistrationType.FROM_ATMAIN;
                    } else if (options.containsKey("com.amazon.dcp.sso.AddAccount.options.AccessToken")) {
                        registrationType = RegistrationType.FROM_ACCESS_TOKEN;
                    } else if (options.getBoolean("com.amazon.dcp.sso.RegisterViaUpdateCreds", false)) {
                        registrationType = RegistrationType.WITH_EXPLICIT_URL;
                    }
                }
            }

            // Stays null on both asynchronous paths, which tells AccountManager that the answer
            // will come through the response. Only the unsupported-user branch returns a bundle
            // directly.
            Bundle result = null;
            final Callback callback = new CallbackToAccountAuthenticatorResponseAdapter(response);
            if (!isSupportedUser()) {
                final String errorMessage = "This user is not supported for adding a account";
                MAPLog.e(TAG, errorMessage);
                result = AccountsCallbackHelpers.getAccountManagerErrorBundle(
                         AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, errorMessage);
            } else if (registrationType == null) {
                // With no usable registration type, including when options is null, the original
                // request parameters are packed for web-view sign-in.
                final Bundle webviewOptions = new Bundle();
                webviewOptions.putString("com.amazon.dcp.sso.addAccountParameters.authTokenType", authTokenType);
                webviewOptions.putStringArray("com.amazon.dcp.sso.addAccountParameters.requiredFeatures", requiredFeatures);
                webviewOptions.putBundle("com.amazon.dcp.sso.addAccountParameters.options", options);

                mAcctManLogic.registerAccountWithUI(null, SigninOption.WebviewSignin, webviewOptions, callback, tracer);
            } else {
                mAcctManLogic.registerAccount(registrationType, options, callback, tracer);
            }
            return result;
        } catch (final RuntimeException e) {
            MAPLog.e(TAG, "Error adding Account", e);
            throw e;
        }
    }

    /**
     * The error goes to the response, and returning null tells AccountManager that no direct
     * result follows.
     */
    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                                     final Bundle options) throws NetworkErrorException {
        onErrorUnsupportedOperation(new AccountAuthenticatorResponseWrapper(response), "confirmCredentials");
        return null;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        return editPropertiesForResponse(new AccountAuthenticatorResponseWrapper(response));
    }

    /**
     * Public variant that accepts an already wrapped response. It reports the same
     * unsupported-operation error.
     */
    public Bundle editPropertiesForResponse(final AccountAuthenticatorResponseWrapper response) {
        onErrorUnsupportedOperation(response, "editProperties");
        return null;
    }

    /**
     * Fills the localized resource message with the operation name and sends it with
     * ERROR_CODE_UNSUPPORTED_OPERATION.
     */
    private void onErrorUnsupportedOperation(final AccountAuthenticatorResponseWrapper response, final String operation) {
        response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                String.format(ResourceHelper.getString(mContext,
                        "ErrorUnsupportedAccountAuthenticatorOperation"), operation));
    }

    /**
     * Has three outcomes: an error bundle for unsupported users, an immediate true for accounts
     * flagged for removal, or a null return while deregistration runs and answers later through
     * the response.
     */
    @Override
    public Bundle getAccountRemovalAllowed(final AccountAuthenticatorResponse response, final Account account) {
        final Tracer tracer = Tracer.getNewTracer("AccountAuthenticator:GetAccountRemovalAllowed");
        try {
            MAPLog.i(TAG, "getAccountRemovalAllowed from MAP Account Authenticator");

            final Callback callback = new CallbackToAccountAuthenticatorResponseAdapter(response);
            Bundle result = null;
            if (!isSupportedUser()) {
                final String errorMessage = "This user is not supported for adding a account";
                MAPLog.e(TAG, errorMessage);
                result = AccountsCallbackHelpers.getAccountManagerErrorBundle(
                         AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, errorMessage);
            } else if (new AccountRemovedFlagStore(mContext).shouldAccountBeRemoved(account)) {
                // If the account was marked for removal, we go ahead with removing the account.
                MAPLog.i(TAG, "Account was marked for removal. Quick removed account");
                result = new Bundle();
                // KEY_BOOLEAN_RESULT set to true lets AccountManager remove the account without
                // waiting on deregistration.
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            } else {
                // The callback is wrapped with the tracer so the deregistration outcome is
                // recorded before it reaches the response.
                final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
                mAcctManLogic.deregisterAccount(directedId, MetricsHelper.wrapCallback(tracer, callback), tracer);
            }
            return result;
        } catch (final RuntimeException e) {
            MAPLog.e(TAG, "Error deregistering account", e);
            throw e;
        }
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                               final String authTokenType, final Bundle options) throws NetworkErrorException {
        // Wraps the platform response so the same logic serves callers that already hold a
        // wrapper.
        return getAuthToken(new AccountAuthenticatorResponseWrapper(response), account, authTokenType, options);
    }

    public Bundle getAuthToken(final AccountAuthenticatorResponseWrapper response, final Account account,
                               final String authTokenType, final Bundle options) {
        Bundle result = null;

        // validateAccount has already reported the error through the response, so returning null
        // adds nothing more.
        if (!validateAccount(account, response)) {
            return null;
        }

        // The device ADP token and private key are never given out. The caller gets an empty
        // bundle with no KEY_AUTHTOKEN.
        if (isADcpOnlyToken(authTokenType)) {
            MAPLog.e(TAG, "Not the right way to use SSO's (or Device's) Credentials!");
            return new Bundle();
        }

        // These token types are read directly from the account's user data, using the token type
        // itself as the key. For example, "com.amazon.dcp.sso.token.cookie.xmain" returns whatever
        // is stored under that key. If nothing is stored there, the token is null.
        if (!isADcpOnlyToken(authTokenType) && ("com.amazon.dcp.sso.token.cookie.xmain".equals(authTokenType)
                || "com.amazon.dcp.sso.token.cookie.xmainAndXabcCookies".equals(authTokenType)
                || authTokenType.startsWith("com.amazon.dcp.sso.token.device")
                || authTokenType.startsWith("com.amazon.dcp.sso.property.account.extratokens"))) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, mAccountMan.getUserData(account, authTokenType));
        } else {
            // Every other type goes to a sub-authenticator through the directed id. The result
            // stays null because the answer arrives through the response.
            final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
            mGetAuthTokenAction.call(response, directedId, authTokenType, options);
        }

        return result;
    }

    /**
     * Exactly two token types count as device-only.
     */
    private boolean isADcpOnlyToken(final String authTokenType) {
        return "com.amazon.dcp.sso.token.device.adptoken".equals(authTokenType) ||
                "com.amazon.dcp.sso.token.device.privatekey".equals(authTokenType);
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        // No human-readable label is offered for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
                              final String[] features) throws NetworkErrorException {
        return hasFeaturesForResponse(new AccountAuthenticatorResponseWrapper(response));
    }

    /**
     * Public variant that accepts an already wrapped response. It always reports unsupported and
     * returns null.
     */
    public Bundle hasFeaturesForResponse(final AccountAuthenticatorResponseWrapper response) {
        onErrorUnsupportedOperation(response, "hasFeatures");
        return null;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                                    final String authTokenType, final Bundle options) throws NetworkErrorException {
        return updateCredentials(new AccountAuthenticatorResponseWrapper(response), account, authTokenType, options);
    }

    public Bundle updateCredentials(final AccountAuthenticatorResponseWrapper response, final Account account,
                                    final String authTokenType, final Bundle options) {
        // The tracer is only used on the AccountManagerLogic path, to wrap the callback.
        final Tracer tracer = Tracer.getNewTracer("AccountAuthenticator:UpdateCredentials");

        if (!validateAccount(account, response)) {
            return null;
        }

        final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
        final KeyInfo keyInfo = KeyInfo.parseKey(authTokenType);
        // The adapter needs the underlying platform response, so the inner object is taken from
        // the wrapper.
        final Callback wrappedCallback = new CallbackToAccountAuthenticatorResponseAdapter(response.getInner());
        // Keys that the customer attribute store allows to be updated go to AccountManagerLogic.
        // All other token types are forwarded to a sub-authenticator.
        if (CustomerAttributeStoreKeyUtils.canUpdateCredentials(keyInfo)) {
            mAcctManLogic.updateAccountWithKey(directedId, KeyInfo.parseKey(authTokenType), options,
                    MetricsHelper.wrapCallback(tracer, wrappedCallback), tracer);
        } else {
            mUpdateAuthTokenAction.call(response, directedId, authTokenType, options);
        }

        // Both branches answer asynchronously, so null is returned in every case.
        return null;
    }

    /**
     * Runs on every bind but registers only once. It also requests an immediate rescan so the
     * registry reflects packages that changed while no receiver was registered.
     */
    public void onBind() {
        if (mPackageNotificationReceiver == null) {
            final IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: data URI, and without this scheme the filter
            // would not match them.
            packageFilter.addDataScheme("package");
            mPackageNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    MAPLog.i(TAG, "Package changed");

                    // Any add, change, removal or replacement of a package marks the
                    // sub-authenticator registry for a rescan.
                    mRegistry.onRescanRequired();
                }
            };
            mContext.registerReceiver(mPackageNotificationReceiver, packageFilter);
            mRegistry.onRescanRequired();
        }
    }

    public void onUnbind() {
        mContext.unregisterReceiver(mPackageNotificationReceiver);
        // Clearing the field lets the next onBind register a fresh receiver.
        mPackageNotificationReceiver = null;
    }

    /**
     * Returns false, after sending ERROR_CODE_BAD_ARGUMENTS through the response, for a null
     * account or one that AccountManager no longer holds. Callers then return null.
     */
    protected boolean validateAccount(final Account account, final AccountAuthenticatorResponseWrapper response) {
        if (account != null && mAccountMan.doesAccountExist(account)) {
            return true;
        } else {
            response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "The provided account does not exist");
            return false;
        }
    }

    /**
     * Where the user manager is not supported, every caller is accepted. Otherwise only the owner
     * user passes, and a null current user is rejected.
     */
    private boolean isSupportedUser() {
        if (!mUserManagerWrapper.isSupportedOnThisPlatform()) {
            return true;
        }

        final AndroidUser myUser = mUserManagerWrapper.getMyUser();
        return myUser != null && myUser.isOwner();
    }

    /**
     * Bridges the Callback interface used by AccountManagerLogic to an
     * AccountAuthenticatorResponse, so asynchronous results reach the AccountManager caller.
     */
    private static class CallbackToAccountAuthenticatorResponseAdapter implements Callback {
        private final AccountAuthenticatorResponse mResponse;

        public CallbackToAccountAuthenticatorResponseAdapter(final AccountAuthenticatorResponse response) {
            mResponse = response;
        }

        @Override
        public void onSuccess(final Bundle result) {
            // A null response means nobody is waiting, so the result is dropped.
            if (mResponse != null) {
                mResponse.onResult(result);
            }
        }

        @Override
        public void onError(final Bundle errorBundle) {
            if (mResponse != null) {
                // Error bundles without "errorCode" are delivered as ordinary results. A bundle
                // with errorCode set to 7 and errorMessage "x" instead becomes onError(7, "x").
                if (!errorBundle.containsKey("errorCode")) {
                    mResponse.onResult(errorBundle);
                } else {
                    final int errorCode = errorBundle.getInt("errorCode");
                    final String errorMessage = errorBundle.getString("errorMessage");
                    mResponse.onError(errorCode, errorMessage);
                }
            }
        }
    }
}
