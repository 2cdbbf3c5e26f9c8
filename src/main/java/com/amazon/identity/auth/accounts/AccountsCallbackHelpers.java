/*
 * Builds the error bundles that callbacks receive. getAccountManagerErrorBundle packs a code and a
 * message, and getErrorBundleForServerFailure picks the code from the exception type and the
 * leading HTTP status in the message.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountManager;
import android.os.Bundle;

import org.json.JSONException;

/**
 * Error bundles in AccountManager's form: int "errorCode" and String "errorMessage".
 */
public final class AccountsCallbackHelpers {

    private AccountsCallbackHelpers() {
    }

    public static Bundle getAccountManagerErrorBundle(final int errorCode, final String errorMessage) {
        final Bundle errorBundle = new Bundle();
        errorBundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        return errorBundle;
    }

    /**
     * A failed server call: an unreadable answer, a refused signature or credentials (401, 403),
     * any other 4xx, or no answer at all. The web layer's IOException message starts with the
     * HTTP status when the server answered.
     */
    public static Bundle getErrorBundleForServerFailure(final Exception e) {
        // String.valueOf turns a null message into the text "null", so the checks below never see
        // null and such an exception ends as a network error.
        final String message = String.valueOf(e.getMessage());
        final int errorCode;
        if (e instanceof JSONException) {
            errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
        } else if (message.startsWith("401") || message.startsWith("403")) {
            // Only messages that begin with these exact statuses count as bad authentication.
            errorCode = AccountManager.ERROR_CODE_BAD_AUTHENTICATION;
        } else if (message.matches("4\\d\\d\\b.*")) {
            // The pattern needs a 4xx status followed by a word boundary, e.g. "404 Not Found"
            // matches but "4040" does not.
            errorCode = AccountManager.ERROR_CODE_BAD_REQUEST;
        } else {
            // Anything else, e.g. "500 Server Error" or a timeout message, is treated as a network
            // error.
            errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
        }
        return getAccountManagerErrorBundle(errorCode, message);
    }
}
