/*
 * Stores a header name and value in a Bundle as a string entry; a later call with the same name
 * replaces the value.
 */
package com.amazon.identity.auth.request;

import android.os.Bundle;

public final class AuthenticatedRequestHelpers {
    private AuthenticatedRequestHelpers() {
    }

    /**
     * The bundle of authentication parameters holds each header as a string under its name.
     */
    public static void setHeaderInBundle(final Bundle bundle, final String name, final String value) {
        bundle.putString(name, value);
    }
}
