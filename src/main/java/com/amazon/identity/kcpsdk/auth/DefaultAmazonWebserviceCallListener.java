/*
 * Every callback of IAmazonWebserviceCallListener is an empty method, so passing an instance as it
 * is discards the call's outcome, a parsed response or parse error included.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;

/**
 * Ignores every outcome; subclasses override the ones they handle.
 */
public class DefaultAmazonWebserviceCallListener implements IAmazonWebserviceCallListener {
    @Override
    public void onNetworkFailure() {
    }

    @Override
    public void onAuthenticationFailed() {
    }

    @Override
    public void onParseError(final ParseError error) {
    }

    @Override
    public void onResponseComplete(final Object response) {
    }
}
