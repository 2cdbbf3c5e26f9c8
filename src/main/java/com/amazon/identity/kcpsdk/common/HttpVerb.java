/*
 * The two HTTP methods requests use, each holding the method name sent on the wire and placed in
 * the signed data.
 */
package com.amazon.identity.kcpsdk.common;

public enum HttpVerb {
    HttpVerbGet("GET"),
    HttpVerbPost("POST");

    private final String mValue;

    HttpVerb(final String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Case-insensitive; null for null or any verb other than GET and POST.
     */
    public static HttpVerb parse(final String verb) {
        for (final HttpVerb candidate : values()) {
            // equalsIgnoreCase is false for null, so null matches nothing; "post" gives
            // HttpVerbPost.
            if (candidate.mValue.equalsIgnoreCase(verb)) {
                return candidate;
            }
        }
        return null;
    }
}
