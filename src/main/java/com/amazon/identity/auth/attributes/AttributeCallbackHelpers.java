/*
 * Gives the attributes code its error bundles by passing code and message unchanged to the
 * accounts' AccountManager error bundle builder.
 */
package com.amazon.identity.auth.attributes;

import android.os.Bundle;

import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;

public final class AttributeCallbackHelpers {
    private AttributeCallbackHelpers() {
    }

    public static Bundle createErrorResult(final int errorCode, final String errorMessage) {
        return AccountsCallbackHelpers.getAccountManagerErrorBundle(errorCode, errorMessage);
    }
}
