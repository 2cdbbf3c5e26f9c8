/*
 * Two IPCCommand implementations that ignore their parameters and callback and return their result
 * bundle synchronously. GetAccountAction asks MAPAccountManager for the current account, and
 * GetPrimaryAccountAction asks AmazonAccountManager for the device's primary account.
 */
package com.amazon.identity.auth.accounts;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.framework.IPCCommand;

/**
 * Account questions that other processes ask through generic IPC. Each answers at once with the
 * directed id under "value_key" (null when there is no such account).
 */
public final class CentralAccountManagerCommunication {
    private CentralAccountManagerCommunication() {
    }

    public static class GetAccountAction implements IPCCommand {
        @Override
        public Bundle performIPCAction(final Context context, final Bundle parameters, final Callback callback) {
            return valueBundle(new MAPAccountManager(context).getAccount());
        }
    }

    public static class GetPrimaryAccountAction implements IPCCommand {
        @Override
        public Bundle performIPCAction(final Context context, final Bundle parameters, final Callback callback) {
            return valueBundle(new AmazonAccountManager(context).getDevicePrimaryAmazonAccount());
        }
    }

    /**
     * Both actions answer in this shape, so callers read one key for either.
     */
    private static Bundle valueBundle(final String directedId) {
        final Bundle result = new Bundle();
        result.putString("value_key", directedId);
        return result;
    }
}
