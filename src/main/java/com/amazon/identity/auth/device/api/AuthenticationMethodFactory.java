/*
 * Creates AuthenticationMethod objects bound to one context and directed id, and accepts only the
 * OAuth type.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class AuthenticationMethodFactory {
    private final Context mContext;
    private final String mDirectedId;

    public AuthenticationMethodFactory(final Context context, final String directedId) {
        mContext = context;
        mDirectedId = directedId;
    }

    /**
     * @throws IllegalArgumentException for any type but OAuth, the one connections support
     */
    public AuthenticationMethod newAuthenticationMethod(final AuthenticationType type) {
        // ADPAuthenticator, DeviceAuthenticator and null all fail here, and null gives the message
        // "null is not supported for connections".
        if (type != AuthenticationType.OAuth) {
            throw new IllegalArgumentException(type + " is not supported for connections");
        }
        return new AuthenticationMethod(mContext, mDirectedId);
    }
}
