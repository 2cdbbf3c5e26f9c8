/*
 * Mutable holder of everything needed to send a request; RenameDeviceRequest fills one, and
 * RequestSigner reads its URL, verb and body to sign it.
 */
package com.amazon.identity.kcpsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to send: a URL (absolute, or a path starting with "/" on the server's base address),
 * a verb, headers and an optional body.
 */
public class WebRequest {
    private String mUrl;
    /**
     * Defaults to GET; setVerb(null) is accepted, but RequestSigner then returns no signature.
     */
    private HttpVerb mVerb = HttpVerb.HttpVerbGet;
    /**
     * LinkedHashMap keeps headers in insertion order, and setting a name again replaces its value
     * in place.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private byte[] mBody;
    private boolean mAuthenticationRequired;

    public WebRequest() {
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    public HttpVerb getVerb() {
        return mVerb;
    }

    public void setVerb(final HttpVerb verb) {
        mVerb = verb;
    }

    public Map<String, String> getHeaders() {
        // The live map is returned, so changes made through it alter this request.
        return mHeaders;
    }

    public void setHeader(final String name, final String value) {
        mHeaders.put(name, value);
    }

    public byte[] getBody() {
        return mBody;
    }

    public void setBody(final byte[] body) {
        mBody = body;
    }

    public boolean isAuthenticationRequired() {
        return mAuthenticationRequired;
    }

    public void setAuthenticationRequired(final boolean authenticationRequired) {
        mAuthenticationRequired = authenticationRequired;
    }
}
