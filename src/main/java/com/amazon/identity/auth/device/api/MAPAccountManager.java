/*
 * Account facade over a ServiceWrappingContext. Queries go to AmazonAccountManager, while
 * registration and deregistration go to the AccountManagerLogic singleton with a new Tracer for
 * each call. Registration state is derived and not stored: the device counts as registered exactly
 * when a primary account exists.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.accounts.AccountManagerLogic;
import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;

/**
 * The accounts of this device, for the program's own parts.
 */
public class MAPAccountManager {
    private final Context mContext;
    private final AmazonAccountManager mAmazonAccountManager;

    public MAPAccountManager(final Context context) {
        // The stored context and the AmazonAccountManager both use the wrapped context, so every
        // later call goes through the wrapper.
        mContext = ServiceWrappingContext.create(context);
        mAmazonAccountManager = new AmazonAccountManager(mContext);
    }

    /**
     * The directed id of the current (primary) account, or null when the device has none.
     */
    public String getAccount() {
        return mAmazonAccountManager.getDevicePrimaryAmazonAccount();
    }

    public boolean isAccountRegistered(final String directedId) {
        return mAmazonAccountManager.doesAccountExist(directedId);
    }

    public boolean isDeviceRegistered() {
        return getAccount() != null;
    }

    public void registerAccount(final RegistrationType type, final Bundle options, final Callback callback) {
        // The outcome comes back through the callback, not as a return value.
        AccountManagerLogic.getInstance(mContext).registerAccount(type, options, callback,
                Tracer.getNewTracer("MAPAccountManager:RegisterAccount"));
    }

    public void deregisterAccount(final String directedId, final Callback callback) {
        AccountManagerLogic.getInstance(mContext).deregisterAccount(directedId, callback,
                Tracer.getNewTracer("MAPAccountManager:DeregisterAccount"));
    }
}
