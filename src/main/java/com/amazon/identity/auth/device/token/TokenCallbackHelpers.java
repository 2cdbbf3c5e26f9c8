/*
 * Turns token results into callback Bundles. A success carries the value under "value_key", and an
 * error uses AccountsCallbackHelpers' AccountManager error bundle.
 */
package com.amazon.identity.auth.device.token;

import android.os.Bundle;

import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;
import com.amazon.identity.auth.device.api.Callback;

public final class TokenCallbackHelpers {
    private TokenCallbackHelpers() {
    }

    public static void callbackSuccess(final Callback callback, final String value) {
        final Bundle result = new Bundle();
        // A successful token value is delivered under this single key.
        result.putString("value_key", value);
        callback.onSuccess(result);
    }

    public static void callbackError(final Callback callback, final int errorCode, final String errorMessage) {
        callback.onError(AccountsCallbackHelpers.getAccountManagerErrorBundle(errorCode, errorMessage));
    }
}
