/*
 * Gathers a web response body without interpreting it. beginParse keeps the headers, each
 * parseBodyChunk appends the first len bytes to an in-memory buffer, and getParsedResponse returns
 * a copy of everything appended so far. The parse error starts as no error and is never changed,
 * so every parse call reports success.
 */
package com.amazon.dcp.sso;

import com.amazon.identity.kcpsdk.common.IWebResponseParser;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebResponseHeaders;

import java.io.ByteArrayOutputStream;

public class GenericWebResponseParser implements IWebResponseParser {

    private WebResponseHeaders mResponseHeaders;
    private ByteArrayOutputStream mResponse = new ByteArrayOutputStream();
    private ParseError mParseError = ParseError.ParseErrorNoError;

    public GenericWebResponseParser() {
    }

    @Override
    public void beginParse(final WebResponseHeaders responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    @Override
    public ParseError parseBodyChunk(final byte[] data, final int len) {
        // ByteArrayOutputStream throws IndexOutOfBoundsException if len is negative or larger than
        // data.length.
        mResponse.write(data, 0, len);
        return mParseError;
    }

    @Override
    public ParseError endParse() {
        return mParseError;
    }

    @Override
    public boolean shouldParseBody() {
        return true;
    }

    @Override
    public ParseError getParseError() {
        return mParseError;
    }

    @Override
    public byte[] getParsedResponse() {
        return mResponse.toByteArray();
    }

    public WebResponseHeaders getWebResponseHeaders() {
        return mResponseHeaders;
    }

}
