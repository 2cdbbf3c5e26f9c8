/*
 * A per-application singleton that routes account operations to three helpers: AccountRegistrar
 * for registration, DeregisterAccount for removal and CustomerAttributeStoreLogic for attribute
 * updates. Registration and deregistration are queued on a background thread and answer the
 * callback from there. The UI path and attribute updates start on the calling thread. All helpers
 * are built once per instance on the same wrapped application context.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.attributes.CustomerAttributeStoreLogic;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.api.SigninOption;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.utils.KeyInfo;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import java.util.EnumSet;

/**
 * Adds, removes and updates accounts. Answers go to the callback; server calls run off the calling thread.
 */
public class AccountManagerLogic {
    private static final String TAG = AccountManagerLogic.class.getName();

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static AccountManagerLogic sInstance;

    private final Context mContext;
    private final AccountRegistrar mRegistrar;
    private final DeregisterAccount mDeregisterAccount;
    private final CustomerAttributeStoreLogic mAttributeStoreLogic;

    private AccountManagerLogic(final Context context) {
        mContext = context;
        mRegistrar = new AccountRegistrar(context);
        mDeregisterAccount = new DeregisterAccount(context);
        mAttributeStoreLogic = new CustomerAttributeStoreLogic(context);
    }

    /**
     * One instance per application context.
     */
    public static synchronized AccountManagerLogic getInstance(final Context context) {
        final Context appContext = context.getApplicationContext();
        // Rebuilds when the stored context's application context is not the same object as the
        // caller's; holders of the old instance keep their old helpers.
        if (sInstance == null || sInstance.mContext.getApplicationContext() != appContext) {
            sInstance = new AccountManagerLogic(ServiceWrappingContext.create(appContext));
        }
        return sInstance;
    }

    /**
     * Answers with an Intent for the sign-in screen, which registers the account and answers the
     * callback again once the user has signed in.
     */
    public void registerAccountWithUI(final Object activity, final SigninOption option, final Bundle options,
            final Callback callback, final Tracer tracer) {
        MAPLog.i(TAG, "Registering an account through " + option);
        // A null options bundle, or one without the nested bundle, passes null to the sign-in
        // intent.
        final Bundle addAccountOptions = options == null ? null
                : options.getBundle("com.amazon.dcp.sso.addAccountParameters.options");
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT,
                SignInActivity.createIntent(mContext, addAccountOptions, callback));
        // Answers synchronously with only the Intent under KEY_INTENT; no account is registered at
        // this point.
        callback.onSuccess(result);
    }

    public void registerAccount(final RegistrationType type, final Bundle options, final Callback callback,
            final Tracer tracer) {
        // AccountRegistrar.register blocks on its server call, so it runs off the calling thread.
        ThreadUtils.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                mRegistrar.register(type, options, callback, tracer);
            }
        });
    }

    public void deregisterAccount(final String directedId, final Callback callback, final Tracer tracer) {
        ThreadUtils.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                mDeregisterAccount.deregister(directedId, callback, tracer);
            }
        });
    }

    /**
     * Sets the customer attribute of the key to the value the options hold under that key; with no
     * such value, fetches the attribute afresh from the server.
     */
    public void updateAccountWithKey(final String directedId, final KeyInfo keyInfo, final Bundle options,
            final Callback callback, final Tracer tracer) {
        // With a package name the key becomes package/key, e.g. package "p" and key "k" give
        // "p/k"; without one it is the bare key.
        final String key = keyInfo.getPackageName() == null ? keyInfo.getKey()
                : keyInfo.getPackageName() + "/" + keyInfo.getKey();
        // The options are searched under that combined key, so a value stored only under the bare
        // key leads to a forced refresh instead of a set.
        if (options == null || !options.containsKey(key)) {
            mAttributeStoreLogic.getAttribute(directedId, key, callback, options,
                    EnumSet.of(CustomerAttributeStore.GetAttributeOptions.ForceRefresh), tracer);
        } else {
            // Bundle.getString gives null when the stored value is not a String, and that null is
            // what gets set.
            mAttributeStoreLogic.setAttribute(directedId, key, options.getString(key), callback);
        }
    }
}
