/*
 * Callbacks for the end of a web service call: network failure, authentication failure, a parse
 * error, or the parsed response object.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;

/**
 * The outcome of one web service call; exactly one method is called.
 */
public interface IAmazonWebserviceCallListener {
    void onNetworkFailure();

    void onAuthenticationFailed();

    void onParseError(ParseError error);

    void onResponseComplete(Object response);
}
