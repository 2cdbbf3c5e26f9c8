/*
 * Checked exception that wraps an error Bundle, and its message is the bundle's "errorMessage"
 * string.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

/**
 * Carries the error Bundle of a request that failed.
 */
public class MAPCallbackErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Bundle mErrorBundle;

    public MAPCallbackErrorException(final Bundle errorBundle) {
        // A null bundle gives a null message instead of a NullPointerException, and getErrorBundle
        // then returns null.
        super(errorBundle == null ? null : errorBundle.getString("errorMessage"));
        mErrorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
