/*
 * Turns the status and JSON body of a rename answer into a RenameDeviceResponse, mapping the
 * server's error strings onto RenameDeviceErrorType.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.WebResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A 2xx answer carries "device_name"; any other carries "error" ("InvalidInput", "AlreadyUsed").
 */
public class RenameDeviceResponseParser extends WebResponseParser {
    public RenameDeviceResponseParser() {
    }

    @Override
    protected Object parseResponse(final long statusCode, final JSONObject body) throws JSONException {
        // 200 and 204 count as success; 302 or 400 fall through to the error branch.
        if (statusCode >= 200 && statusCode < 300) {
            // getString throws JSONException when device_name is absent, which the base parser
            // reports as a malformed body.
            return new RenameDeviceResponse(body.getString("device_name"), null);
        }

        // optString does not throw when "error" is missing, so such a body maps to Unrecognized.
        final String error = body.optString("error");
        final RenameDeviceErrorType type;
        if ("AlreadyUsed".equals(error)) {
            type = RenameDeviceErrorType.RenameDeviceErrorTypeAlreadyUsed;
        } else if ("InvalidInput".equals(error)) {
            type = RenameDeviceErrorType.RenameDeviceErrorTypeInvalidInput;
        } else {
            type = RenameDeviceErrorType.RenameDeviceErrorTypeUnrecognized;
        }
        return new RenameDeviceResponse(null, new RenameDeviceError(type));
    }
}
