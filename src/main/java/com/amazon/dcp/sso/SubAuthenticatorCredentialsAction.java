/*
 * Runs a credential action through the sub-authenticator that the registry names for a token type,
 * either in process through a DMS sub-authenticator or through a bound service found by component
 * name. Callers for the same account and token type share one list of pending responses. The first
 * caller starts the request, and later callers only wait in that list. Whichever of result, error
 * or timeout arrives first flips a per-request flag, stops the timers, reports a metric and
 * answers the whole list, and any later callback is logged and dropped. Subclasses supply the
 * action itself, the timers and the metric reporting.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AccountAuthenticatorResponseWrapper;
import com.amazon.identity.auth.accounts.DMSSubAuthenticator;
import com.amazon.identity.auth.accounts.InvalidSubAuthenticatorDefinitionException;
import com.amazon.identity.auth.accounts.SubAuthenticatorDescription;
import com.amazon.identity.auth.accounts.SubAuthenticatorRegistry;
import com.amazon.identity.auth.device.framework.AccountTokenEncryptor;
import com.amazon.identity.auth.device.framework.BoundServiceCaller;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.metrics.SSOMetrics;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactory;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.auth.device.utils.TimeUtil;
import com.amazon.identity.platform.metric.PlatformMetricsTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a credential action through the sub-authenticator registered for a token type. Concurrent
 * calls for the same account and type are merged into one request, and every waiting caller gets
 * its single result or error. Subclasses supply the action itself and its metrics.
 */
public abstract class SubAuthenticatorCredentialsAction {

    /**
     * Boolean key that the timeout puts into an otherwise empty result bundle.
     * handleSubAuthenticatorResult removes it before the bundle reaches the callers, so they see a
     * bundle with no auth token.
     */
    public static final String KEY_RESPONSE_TIMED_OUT = SubAuthenticatorCredentialsAction.class.getName() + ".RequestTimedOut";

    private static final String TAG = SubAuthenticatorCredentialsAction.class.getName();
    /**
     * Two minutes, or 120000 ms, which is how long a bound sub-authenticator has to answer before
     * the timeout result is sent.
     */
    private static final long CREDENTIAL_ACTION_SUB_AUTH_TIMEOUT = TimeUtil.fromMinutesTo(2, TimeUnit.MILLISECONDS);

    protected final SubAuthenticatorRegistry mRegistry;
    protected final Context mContext;
    protected final String mActionName;
    private final DataStorage mDataStorage;
    /**
     * Maps a pendingKey to the responses waiting on its in-flight request. It is read and replaced
     * only inside synchronized methods.
     */
    private Map<String, List<AccountAuthenticatorResponseWrapper>> mPendingResponsesByKey;

    public SubAuthenticatorCredentialsAction(final Context context,
            final SubAuthenticatorRegistry registry,
            final String actionName) {
        // Every later use of mContext, including the DMS factory, the account lookup and the token
        // encryptor, goes through this wrapped context.
        mContext = ServiceWrappingContext.create(context);
        final DataStorageFactory dataStorageFactory = (DataStorageFactory) mContext.getSystemService("dcp_data_storage_factory");
        mDataStorage = dataStorageFactory.getDataStorage();
        mRegistry = registry;
        mActionName = actionName;
        mPendingResponsesByKey = new HashMap<String, List<AccountAuthenticatorResponseWrapper>>();
    }

    /**
     * Builds the in-process DMS sub-authenticator from its description. It is protected, so a
     * subclass can return another instance.
     */
    protected DMSSubAuthenticator getDMSSubAuthenticator(final SubAuthenticatorDescription subAuth) {
        return DMSSubAuthenticator.constructDMSSubAuthenticatorFromDescription(mContext, subAuth);
    }

    /**
     * Performs the action through the sub authenticator registered for the token type.
     *
     * @param response What to callback on
     * @param directedId Account directedId
     * @param authTokenType The type of authToken that's being asked for
     * @param options Further settings to be used when doing the action
     */
    public void call(final AccountAuthenticatorResponseWrapper response, final String directedId,
            final String authTokenType, final Bundle options) {
        // This lookup runs before the response is registered as pending, so an unknown token type
        // ends here and leaves nothing waiting in the map.
        final SubAuthenticatorDescription subAuthDescription = mRegistry.getSubAuthenticatorForTokenType(authTokenType);
        if (subAuthDescription == null) {
            MAPLog.e(TAG, "No SubAuthenticators found.  " + mActionName + "  aborting!");
            SSOMetrics.couldnotFindSubAuth();
            response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Cannot find SubAuthenticators that support token type "
                    + authTokenType);

            return;
        }

        if (!allowRequestOrWaitForPendingResponse(pendingKey(directedId, authTokenType), response)) {
            // A request for this token type is already in flight; this response gets its result too
            MAPLog.i(TAG, String.format("%s for token type %s already has a request in flight.", mActionName, authTokenType));
            return;
        }

        final String packageName = subAuthDescription.packageName;
        // Both timers are keyed by the sub-authenticator's package. requestTimer stops on any
        // outcome, while requestSuccessTimer stops only when an auth token comes back.
        final PlatformMetricsTimer requestTimer = getRequestTimer(packageName);
        final PlatformMetricsTimer requestSuccessTimer = getRequestSuccessTimer(packageName);

        requestTimer.start();
        requestSuccessTimer.start();

        if (subAuthDescription.isDMS) {
            MAPLog.i(TAG, packageName + "is of DMS type, using DMS SubAuthenticator");
            final DMSSubAuthenticator subAuthenticator = getDMSSubAuthenticator(subAuthDescription);
            // This flag is shared by both callbacks and by the error calls below. The first
            // getAndSet wins, so the callers are answered once.
            final AtomicBoolean responseRecieved = new AtomicBoolean(false);
            final ISubAuthenticatorResponse subAuthenticatorResponse = new ISubAuthenticatorResponse.Stub() {

                @Override
                public void onResult(final Bundle result) {
                    handleSubAuthenticatorResult(result, directedId, authTokenType, packageName, requestTimer,
                            requestSuccessTimer, responseRecieved);
                }

                @Override
                public void onError(final int errorCode, final String msg) {
                    subAuthenticatorResponseOnError(errorCode, msg, directedId, authTokenType, packageName, requestTimer,
                            responseRecieved);
                }
            };
            // A null account means the directed ID maps to no Android account. The error goes to
            // all pending callers through the same once-only path.
            final Account account = BackwardsCompatiabilityHelper.getAccountWithDirectedId(mContext, directedId);
            if (account == null) {
                subAuthenticatorResponseOnError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                        "Sub authenticators are not supported on this platform currently",
                        directedId, authTokenType, packageName, requestTimer, responseRecieved);
            } else {
                try {
                    // In this branch doAction runs on the calling thread and gets no authenticator
                    // argument.
                    doAction(subAuthenticator, packageName, authTokenType, account, options, subAuthenticatorResponse, null);
                } catch (final RemoteException e) {
                    MAPLog.e(TAG, String.format("%s threw an unhandled exception.", mActionName), e);
                    // No timeout is scheduled on this path, so the waiting callers get the error now.
                    subAuthenticatorResponseOnError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, packageName + ": "
                            + mActionName + " failed", directedId, authTokenType, packageName, requestTimer, responseRecieved);
                }
            }
            return;
        }

        final Intent intent = new Intent();
        // The intent names the exact component from the registry and the fixed sub-authenticator
        // action, so only that package's service is bound.
        intent.setComponent(subAuthDescription.getComponentName());
        intent.setAction("com.amazon.dcp.sso.AccountSubAuthenticator");

        // BoundServiceCaller binds the service and calls useService with its binder.
        // serviceTimedOut covers the case where no binder is obtained.
        new BoundServiceCaller(mContext, intent, Context.BIND_AUTO_CREATE) {

            @Override
            protected void useService(final IBinder service) throws RemoteException {
                try {
                    // A failed signature check becomes a RemoteException before any callback or
                    // timeout exists, so no method of an unverified package is invoked.
                    mRegistry.checkSignature(subAuthDescription);
                } catch (final InvalidSubAuthenticatorDefinitionException e) {
                    SSOMetrics.signatureCheckFailure();
                    throw new RemoteException();
                }
                // The wrapper turns a RuntimeException thrown by the sub-authenticator into an
                // empty result, so callers still get an answer.
                final ISubAuthenticator subAuthenticator =
                        new SubAuthenticatorWrapper(ISubAuthenticator.Stub.asInterface(service), packageName);
                final AtomicBoolean responseRecieved = new AtomicBoolean(false);
                final ISubAuthenticatorResponse subAuthenticatorResponse = new ISubAuthenticatorResponse.Stub() {

                    @Override
                    public void onResult(final Bundle result) {
                        handleSubAuthenticatorResult(result, directedId, authTokenType, packageName, requestTimer,
                                requestSuccessTimer, responseRecieved);
                    }

                    @Override
                    public void onError(final int errorCode, final String msg) {
                        subAuthenticatorResponseOnError(errorCode, msg, directedId, authTokenType, packageName, requestTimer,
                                responseRecieved);
                    }
                };

                // The timeout is scheduled before the account lookup and doAction. A
                // RemoteException from doActionOnBackgroundThread is only logged, so this timeout
                // is what answers the callers in that case.
                scheduleResponseTimeout(subAuthenticatorResponse, responseRecieved, authTokenType, packageName);
                // The helper is passed as the authenticator argument that doAction hands on to the
                // sub-authenticator.
                final SubAuthenticatorHelper subAuthenticatorHelper =
                        new SubAuthenticatorHelper(SubAuthenticatorCredentialsAction.this.mContext, directedId);
                final Account account = BackwardsCompatiabilityHelper.getAccountWithDirectedId(
                        SubAuthenticatorCredentialsAction.this.mContext, directedId);
                if (account == null) {
                    subAuthenticatorResponseOnError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                            "Sub authenticators are not supported on this platform currently",
                            directedId, authTokenType, packageName, requestTimer, responseRecieved);
                } else {
                    doActionOnBackgroundThread(subAuthenticator, packageName, authTokenType, account, options,
                        subAuthenticatorResponse, subAuthenticatorHelper);
                }
            }

            @Override
            protected void serviceTimedOut() {
                // Raised when connecting to the service fails, before any sub-authenticator
                // callback exists. Every response waiting on this request gets the error.
                reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.RequestTimeOut);
                onErrorForAllPendingResponses(pendingKey(directedId, authTokenType), AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
                        packageName + ": Failed to connect to sub-authenticator");
            }
        }.call();
    }

    private void handleSubAuthenticatorResult(final Bundle result, final String directedId, final String authTokenType,
            final String packageName, final PlatformMetricsTimer requestTimer,
            final PlatformMetricsTimer requestSuccessTimer, final AtomicBoolean responseReceived) {
        // getAndSet makes the check and the claim one atomic step. If the timeout fires at 120000
        // ms and the real result comes later, the late result finds true and is dropped here.
        if (responseReceived.getAndSet(true)) {
            MAPLog.e(TAG, String.format("Response for action %s and token type %s has already "
                    + "returned. Either due to a programming error or the callback timed out previously.",
                    mActionName, authTokenType));
            return;
        }
        // A token means success. The bundle is rewritten in place with the account information and
        // the encrypted token before it reaches the callers.
        if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            MAPLog.i(TAG, packageName + ": SubAuthenticator " + mActionName + " success");
            prepareAuthTokenBundle(result, directedId);
            reportSuccessMetric(packageName);
            requestSuccessTimer.stop();
        } else if (result.getBoolean(KEY_RESPONSE_TIMED_OUT, false)) {
            result.remove(KEY_RESPONSE_TIMED_OUT);
            reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.RequestTimeOut);
        } else {
            // This branch covers any other bundle, including the empty one
            // SubAuthenticatorWrapper.onError sends after a RuntimeException.
            reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.DidnotReturnAuthToken);
            MAPLog.w(TAG, packageName + ": SubAuthenticator " + mActionName + " failed,bundle didn't contain KEY_AUTHTOKEN");
        }
        requestTimer.stop();
        // All three branches answer the callers through onResult with the same bundle. Only the
        // metric differs.
        onResultForAllPendingResponses(pendingKey(directedId, authTokenType), result);
    }

    private void scheduleResponseTimeout(final ISubAuthenticatorResponse subAuthenticatorResponse,
            final AtomicBoolean responseReceived, final String authTokenType, final String packageName) {
        // The Handler uses the looper of the thread running useService, and the runnable runs
        // there after the delay.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check does not set the flag itself. onResult does the getAndSet, so a real
                // result that lands just before still wins and the timed-out bundle is dropped.
                if (!responseReceived.get()) {
                    MAPLog.e(TAG, String.format("%s did not respond to %s for token type %s in time.",
                            packageName, mActionName, authTokenType));
                    // Marks the result as timed out so the pending responses still get an answer
                    final Bundle timedOutResult = new Bundle();
                    timedOutResult.putBoolean(KEY_RESPONSE_TIMED_OUT, true);
                    try {
                        subAuthenticatorResponse.onResult(timedOutResult);
                    } catch (final RemoteException e) {
                        MAPLog.e(TAG, String.format("Could not send the timed out result for token type %s.",
                                authTokenType), e);
                    }
                }
            }
        }, CREDENTIAL_ACTION_SUB_AUTH_TIMEOUT);
    }

    /**
     * Synchronized so that adding the response and reading the list size happen as one step. Two
     * simultaneous callers cannot both see a size of 1 and both start a request.
     */
    private synchronized boolean allowRequestOrWaitForPendingResponse(final String key,
                                                                      final AccountAuthenticatorResponseWrapper response){
        final List<AccountAuthenticatorResponseWrapper> responses = getPendingResponses(key);
        responses.add(response);
        // Pending responses are keyed by account and token type, so the first caller for an
        // account's type starts the request and any later caller for the same pair just waits in
        // the list. Later callers get the result obtained with the first caller's options.
        return responses.size() == 1;
    }

    /**
     * The key of the pending lists. A directed ID holds no '/', so each account and token type
     * pair has its own key.
     */
    private static String pendingKey(final String directedId, final String tokenType) {
        return directedId + "/" + tokenType;
    }

    /**
     * getAndClearPendingResponses detaches the list under the lock, so the callbacks run without
     * holding it. A caller arriving meanwhile gets the fresh list and starts a new request.
     */
    final void onResultForAllPendingResponses(final String key, final Bundle result) {
        final List<AccountAuthenticatorResponseWrapper> responses = getAndClearPendingResponses(key);
        for(final AccountAuthenticatorResponseWrapper wrapper : responses) {
            wrapper.onResult(result);
        }
        // Empties the detached list, which is no longer in the map.
        responses.clear();
    }

    /**
     * Mirrors onResultForAllPendingResponses, delivering onError with one code and message to
     * every detached waiter.
     */
    private void onErrorForAllPendingResponses(final String key, final int errorCode, final String errorMessage) {
        final List<AccountAuthenticatorResponseWrapper> responses = getAndClearPendingResponses(key);
        for(final AccountAuthenticatorResponseWrapper wrapper : responses) {
            wrapper.onError(errorCode, errorMessage);
        }
        responses.clear();
    }

    /**
     * Replaces the key's list with a new empty one and returns the old list. The next call to
     * allowRequestOrWaitForPendingResponse then sees size 1 and starts a fresh request.
     */
    private synchronized List<AccountAuthenticatorResponseWrapper> getAndClearPendingResponses(final String key) {
        final List<AccountAuthenticatorResponseWrapper> responses = getPendingResponses(key);
        addEmptyListForKey(key);
        return responses;
    }

    /**
     * Creates and stores an empty list on first use, so the callers never receive null.
     */
    private synchronized List<AccountAuthenticatorResponseWrapper> getPendingResponses(final String key) {
        List<AccountAuthenticatorResponseWrapper> responses =  mPendingResponsesByKey.get(key);
        if (responses == null) {
            responses = addEmptyListForKey(key);
        }

        return responses;
    }

    /**
     * put replaces any list already stored under the key. Callers that only need to ensure the key
     * exists go through getPendingResponses.
     */
    private synchronized List<AccountAuthenticatorResponseWrapper> addEmptyListForKey(final String key) {
        final List<AccountAuthenticatorResponseWrapper> responses = new ArrayList<AccountAuthenticatorResponseWrapper>();
        mPendingResponsesByKey.put(key, responses);
        return responses;
    }

    /**
     * Protected, so a subclass can change how a successful bundle is prepared. It runs only when
     * KEY_AUTHTOKEN is present.
     */
    protected void prepareAuthTokenBundle(final Bundle bundle, final String directedId) {
        BackwardsCompatiabilityHelper.addAccountManagerSuccessInformation(mContext, directedId, bundle);
        final String unencryptedToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        bundle.remove(AccountManager.KEY_AUTHTOKEN);
        // The plain token is replaced by its encrypted form under the same key, so callers never
        // receive the token as the sub-authenticator returned it.
        bundle.putString(AccountManager.KEY_AUTHTOKEN, new AccountTokenEncryptor(mContext, directedId).encryptToken(unencryptedToken));
    }

    protected void doActionOnBackgroundThread(final ISubAuthenticator subAuthenticator, final String packageName,
            final String authTokenType, final Account account,
            final Bundle options, final ISubAuthenticatorResponse response,
            final IAmazonAccountAuthenticator authenticator) {
        // doAction runs off the thread that handles the binding. A RemoteException thrown here
        // does not reach the callers, and the scheduled timeout answers them instead.
        ThreadUtils.submitToBackgroundThread(new Runnable() {

            @Override
            public void run() {
                try {
                    doAction(subAuthenticator, packageName, authTokenType, account, options, response, authenticator);
                } catch (final RemoteException e) {
                    MAPLog.e(TAG, String.format("%s threw an unhandled exception.", mActionName), e);
                }
            }
        });
    }

    /**
     * Error counterpart of handleSubAuthenticatorResult. It also serves local failures such as a
     * missing account or a RemoteException on the DMS path.
     */
    final void subAuthenticatorResponseOnError(final int errorCode, final String errorMessage, final String directedId,
            final String authTokenType, final String packageName, final PlatformMetricsTimer requestTimer,
            final AtomicBoolean responseReceived) {
        // Logging happens before the once-only check, so a duplicate error is still logged twice,
        // once here and once as already returned.
        MAPLog.e(TAG, packageName + ": SubAuthenticator " + mActionName + " error: " + errorMessage);
        if (responseReceived.getAndSet(true)) {
            MAPLog.e(TAG, String.format("Response for action %s and token type %s has already "
                    + "returned. Either due to a programming error or the callback timed out previously.",
                    mActionName, authTokenType));
            return;
        }
        // The AccountManager error code is mapped to a metrics failure value, so the second
        // reportFailureMetric overload is used here.
        final SSOMetrics.AccountManagerFailure error = SSOMetrics.AccountManagerFailure.getFromAccountManagerErrorCode(errorCode);
        reportFailureMetric(packageName, error);
        requestTimer.stop();
        onErrorForAllPendingResponses(pendingKey(directedId, authTokenType), errorCode, errorMessage);
    }

    protected abstract PlatformMetricsTimer getRequestTimer(String packageName);
    protected abstract PlatformMetricsTimer getRequestSuccessTimer(String packageName);

    /**
     * The DMS branch schedules no timeout, so there the pending callers are answered only when
     * doAction or its response callback reports back, or when doAction throws.
     */
    protected abstract void doAction(ISubAuthenticator subAuthenticator, String packageName, String authTokenType, Account account,
            Bundle options, ISubAuthenticatorResponse response, IAmazonAccountAuthenticator authenticator) throws
            RemoteException;


    /**
     * Takes a local failure reason such as a timeout or a missing token. The overload below takes
     * a failure mapped from an AccountManager error code.
     */
    protected abstract void reportFailureMetric(String packageName, SSOMetrics.CredentialActionFailureReason reason);
    protected abstract void reportFailureMetric(String packageName, SSOMetrics.AccountManagerFailure amfail);
    protected abstract void reportSuccessMetric(String packageName);

    /**
     * Delegates each call to the bound sub-authenticator and catches the RuntimeException that
     * call can throw, logging it with the package name.
     */
    private static class SubAuthenticatorWrapper implements ISubAuthenticator {

        private final ISubAuthenticator mSubAuthenticator;

        private final String mInvokedPackageName;

        public SubAuthenticatorWrapper(final ISubAuthenticator subAuthenticator, final String invokedPackageName) {
            mSubAuthenticator = subAuthenticator;
            mInvokedPackageName = invokedPackageName;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void getAuthToken(final ISubAuthenticatorResponse response,
                final String accountType,
                final String accountName,
                final String authTokenType,
                final Bundle options,
                final IAmazonAccountAuthenticator authenticator) throws RemoteException {
            try {
                mSubAuthenticator.getAuthToken(response, accountType, accountName, authTokenType, options, authenticator);
            } catch (final RuntimeException e) {
                MAPLog.e(TAG, mInvokedPackageName + " caused the following exception in its getAuthToken implementation", e);
                // Answers the response with an empty bundle, which handleSubAuthenticatorResult
                // records as DidnotReturnAuthToken.
                onError(response);
            }
        }

        @Override
        public void getAccountRemovalAllowed(final ISubAuthenticatorResponse response,
                                             final String accountType,
                                             final String accountName) throws RemoteException {
            try {
                mSubAuthenticator.getAccountRemovalAllowed(response, accountType, accountName);
            } catch (final RuntimeException e) {
                MAPLog.e(TAG, mInvokedPackageName + " caused the following exception in its getAccountRemovalAllowed implementation", e);
            }
        }

        @Override
        public void updateAuthToken(final ISubAuthenticatorResponse response,
                final String accountType,
                final String accountName,
                final String authTokenType,
                final Bundle options,
                final IAmazonAccountAuthenticator authenticator) throws RemoteException {
            try {
                mSubAuthenticator.updateAuthToken(response, accountType, accountName, authTokenType, options, authenticator);
            } catch (final RuntimeException e) {
                MAPLog.e(TAG, mInvokedPackageName + " caused the following exception in its updateAuthToken implementation", e);
                onError(response);
            }
        }

        /**
         * A failure is reported through onResult instead of onError, so callers receive a bundle
         * with no auth token.
         */
        private void onError(final ISubAuthenticatorResponse response) {
            try {
                response.onResult(new Bundle());
            } catch (final RemoteException e) {
                MAPLog.e(TAG, "Could not callback sub auth error result.", e);
            }
        }
    }
}
