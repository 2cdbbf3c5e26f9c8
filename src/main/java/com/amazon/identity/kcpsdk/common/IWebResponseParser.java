/*
 * Lets the transport feed a response to a parser piece by piece, then read back the result object
 * or the recorded ParseError.
 */
package com.amazon.identity.kcpsdk.common;

/**
 * Receives a response: beginParse with the status and headers, then the body in chunks (when
 * shouldParseBody), then endParse. A chunk or endParse that returns an error ends the parse.
 */
public interface IWebResponseParser {
    void beginParse(WebResponseHeaders responseHeaders);

    ParseError parseBodyChunk(byte[] data, int len);

    ParseError endParse();

    boolean shouldParseBody();

    ParseError getParseError();

    Object getParsedResponse();
}
