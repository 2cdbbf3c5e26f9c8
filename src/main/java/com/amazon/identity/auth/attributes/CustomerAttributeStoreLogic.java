/*
 * Each public method first checks that the account exists, then answers from storage. When the
 * server is needed, the request runs on a background thread. getAttribute and setAttribute report
 * each call once through their CallbackFuture, either before returning or later from that thread.
 * Storage is written only after the server answered without throwing, so a failed request leaves
 * the stored value untouched.
 */
package com.amazon.identity.auth.attributes;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;
import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore.GetAttributeOptions;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.callback.CallbackFuture;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.utils.JSONHelpers;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import java.util.EnumSet;

import org.json.JSONObject;

/**
 * Customer attributes of an account: kept as the account's user data under the attribute's key,
 * fetched from the server when missing or when a refresh is asked. Results hold the value under
 * "value_key"; errors are error bundles with AccountManager's codes.
 */
public class CustomerAttributeStoreLogic {
    private static final String TAG = CustomerAttributeStoreLogic.class.getName();
    private static final String OPTION_URL = "com.amazon.dcp.sso.AddAccount.options.URL";
    private static final String KEY_VALUE = "value_key";

    private final ServiceWrappingContext mContext;

    public CustomerAttributeStoreLogic(final Context context) {
        mContext = ServiceWrappingContext.create(context);
    }

    /**
     * The stored value, with no request; null when nothing is stored.
     */
    public Bundle peekAttribute(final String directedId, final String key) {
        final DataStorage storage = mContext.getDataStorage();
        if (!new AmazonAccountManager(mContext).doesAccountExist(directedId)) {
            // Unlike a missing value, which gives null, an unknown account gives an error bundle.
            return noAccountError(directedId);
        }
        final String value = storage.getUserData(directedId, key);
        return value == null ? null : createValueResult(storage, directedId, value);
    }

    /**
     * A stored value answers at once; otherwise the value is fetched in the background from the
     * URL that options give under "com.amazon.dcp.sso.AddAccount.options.URL", or from the
     * program's server, then stored.
     */
    public MAPFuture<Bundle> getAttribute(final String directedId, final String key, final Callback callback,
            final Bundle options, final EnumSet<GetAttributeOptions> getOptions, final Tracer tracer) {
        final CallbackFuture future = new CallbackFuture(callback);
        final DataStorage storage = mContext.getDataStorage();
        if (!new AmazonAccountManager(mContext).doesAccountExist(directedId)) {
            future.onError(noAccountError(directedId));
            return future;
        }

        // ForceRefresh skips the stored value, so the server is asked even when a value exists.
        final boolean forceRefresh = getOptions != null && getOptions.contains(GetAttributeOptions.ForceRefresh);
        final String stored = forceRefresh ? null : storage.getUserData(directedId, key);
        if (stored != null) {
            future.onSuccess(createValueResult(storage, directedId, stored));
            return future;
        }

        final String optionUrl = options == null ? null : options.getString(OPTION_URL);
        // An empty or missing option falls back to the default path.
        final String url = TextUtils.isEmpty(optionUrl) ? "/customer/attribute/get" : optionUrl;
        ThreadUtils.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is the only body field; the caller's tracer goes with the background
                    // request.
                    final JSONObject answer = new AsyncAmazonWebserviceCaller(mContext, directedId, tracer)
                            .postJsonSynchronously(url, new JSONObject().put("key", key), true);
                    final String value = JSONHelpers.getStringOrDefault(answer, "value", null);
                    // An answer without a value stores null and still reports success with a null
                    // value.
                    storage.setUserData(directedId, key, value);
                    future.onSuccess(createValueResult(storage, directedId, value));
                } catch (final Exception e) {
                    MAPLog.e(TAG, "getAttribute " + key + " failed", e);
                    future.onError(AccountsCallbackHelpers.getErrorBundleForServerFailure(e));
                }
            }
        });
        return future;
    }

    /**
     * Stores the value (null removes it). Customer attribute keys are sent to the server first,
     * and stored only when it took them.
     */
    public MAPFuture<Bundle> setAttribute(final String directedId, final String key, final String value,
            final Callback callback) {
        final CallbackFuture future = new CallbackFuture(callback);
        final DataStorage storage = mContext.getDataStorage();
        if (!new AmazonAccountManager(mContext).doesAccountExist(directedId)) {
            future.onError(noAccountError(directedId));
            return future;
        }

        // Keys without the customer attribute prefix stay local and are stored synchronously, with
        // no request.
        if (!CustomerAttributeStoreKeyUtils.isCustomerAttributeKey(key)) {
            storage.setUserData(directedId, key, value);
            future.onSuccess(createValueResult(storage, directedId, value));
            return future;
        }

        ThreadUtils.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject body = new JSONObject()
                            .put("key", key)
                            .put("value", value == null ? JSONObject.NULL : value);
                    new AsyncAmazonWebserviceCaller(mContext, directedId, null).postJsonSynchronously(
                            "/customer/attribute/set", body, true);
                    // Reached only after the post returned without throwing.
                    storage.setUserData(directedId, key, value);
                    future.onSuccess(createValueResult(storage, directedId, value));
                } catch (final Exception e) {
                    MAPLog.e(TAG, "setAttribute " + key + " failed", e);
                    future.onError(AccountsCallbackHelpers.getErrorBundleForServerFailure(e));
                }
            }
        });
        return future;
    }

    /**
     * Besides the value, the result names the account as AccountManager does, so callers that
     * share one callback with account registration see the account.
     */
    private static Bundle createValueResult(final DataStorage storage, final String directedId, final String value) {
        final Bundle result = new Bundle();
        result.putString(KEY_VALUE, value);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, storage.getDisplayName(directedId));
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.amazon.account");
        return result;
    }

    /**
     * An unknown account is treated as a caller error, BAD_ARGUMENTS, with the id in the message.
     */
    private static Bundle noAccountError(final String directedId) {
        return AttributeCallbackHelpers.createErrorResult(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                "No such account: " + directedId);
    }
}
