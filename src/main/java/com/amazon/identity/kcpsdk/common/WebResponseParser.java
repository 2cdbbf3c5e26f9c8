/*
 * Buffers every body chunk in memory and, at endParse, decodes the whole body as UTF-8 JSON and
 * calls parseResponse with the status code saved by beginParse. The result stays in the parser for
 * getParsedResponse. beginParse must run before endParse, since the status code comes from the
 * saved headers.
 */
package com.amazon.identity.kcpsdk.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects a JSON body and hands it, with the status code, to the subclass once it is complete.
 * A body that is not a JSON object is a ParseErrorMalformedBody.
 */
public abstract class WebResponseParser implements IWebResponseParser {
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    private WebResponseHeaders mResponseHeaders;
    private ParseError mParseError = ParseError.ParseErrorNoError;
    private Object mParsedResponse;

    protected abstract Object parseResponse(long statusCode, JSONObject body) throws JSONException;

    @Override
    public void beginParse(final WebResponseHeaders responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    @Override
    public ParseError parseBodyChunk(final byte[] data, final int len) {
        mBody.write(data, 0, len);
        // Chunks are only buffered, so this reports the current error, which stays
        // ParseErrorNoError until endParse.
        return mParseError;
    }

    @Override
    public ParseError endParse() {
        try {
            mParsedResponse = parseResponse(mResponseHeaders.getStatusCode(),
                    new JSONObject(new String(mBody.toByteArray(), StandardCharsets.UTF_8)));
        } catch (final JSONException e) {
            // A JSONException thrown by a subclass, such as one for a missing field, also counts
            // as a malformed body and leaves the parsed response null.
            mParseError = ParseError.ParseErrorMalformedBody;
        }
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
    public Object getParsedResponse() {
        return mParsedResponse;
    }
}
