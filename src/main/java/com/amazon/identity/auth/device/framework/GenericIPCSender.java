/*
 * Both helpers produce the same error bundle, and performIpcErrorCallback only delivers it to the
 * callback's onError.
 */
package com.amazon.identity.auth.device.framework;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;
import com.amazon.identity.auth.device.api.Callback;

/**
 * Builds the error answers of the generic IPC entry points.
 */
public final class GenericIPCSender {
    private GenericIPCSender() {
    }

    public static Bundle getIpcErrorBundle(final String message) {
        // Every error carries ERROR_CODE_BAD_REQUEST, so only the message tells failures apart.
        return AccountsCallbackHelpers.getAccountManagerErrorBundle(AccountManager.ERROR_CODE_BAD_REQUEST, message);
    }

    public static void performIpcErrorCallback(final Callback callback, final String message) {
        callback.onError(getIpcErrorBundle(message));
    }
}
