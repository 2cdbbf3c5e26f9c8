/*
 * Forwards results and errors to a held AccountAuthenticatorResponse and checks for null on every
 * call, so callers can pass a missing response without guarding each answer.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Bundle;

/**
 * An AccountAuthenticatorResponse that may be null: answers to a null response are dropped.
 */
public class AccountAuthenticatorResponseWrapper {
    private final AccountAuthenticatorResponse mResponse;

    public AccountAuthenticatorResponseWrapper(final AccountAuthenticatorResponse response) {
        mResponse = response;
    }

    public void onResult(final Bundle result) {
        if (mResponse != null) {
            mResponse.onResult(result);
        }
    }

    public void onError(final int errorCode, final String errorMessage) {
        if (mResponse != null) {
            mResponse.onError(errorCode, errorMessage);
        }
    }

    /**
     * Returns the wrapped response as given, possibly null, for code that needs the raw object.
     */
    public AccountAuthenticatorResponse getInner() {
        return mResponse;
    }
}
