/*
 * Records a response's status code and headers as two parallel lists, so names may repeat and are
 * read back by index.
 */
package com.amazon.identity.kcpsdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The status code and the headers of a response, in the order the server sent them.
 */
public class WebResponseHeaders {
    private final long mStatusCode;
    private final List<String> mNames = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();

    public WebResponseHeaders(final long statusCode) {
        mStatusCode = statusCode;
    }

    public void addHeader(final String name, final String value) {
        // Name and value are appended together, which keeps index i the same header in both lists.
        mNames.add(name);
        mValues.add(value);
    }

    public long getStatusCode() {
        return mStatusCode;
    }

    public int getNumHeaders() {
        return mNames.size();
    }

    public String getHeaderName(final int index) {
        // An index outside 0 to getNumHeaders()-1 throws IndexOutOfBoundsException.
        return mNames.get(index);
    }

    public String getHeaderValue(final int index) {
        return mValues.get(index);
    }
}
