/*
 * Reads JSON values with a default and parses HTTP response bodies into JSONObjects.
 */
package com.amazon.identity.auth.device.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class JSONHelpers {
    private JSONHelpers() {
    }

    /**
     * A missing key or a JSON null gives the default.
     */
    public static String getStringOrDefault(final JSONObject json, final String key, final String defaultValue) {
        // isNull is true both for an absent key and for a JSON null, so either gives the default.
        // Otherwise optString would return the text "null" for a JSON null.
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        // A non-string value, such as a number, comes back in its text form.
        return json.optString(key, defaultValue);
    }

    /**
     * Reads the connection's response body as one JSON object. An error status makes
     * getInputStream throw IOException.
     */
    public static JSONObject toJson(final HttpURLConnection connection) throws IOException, JSONException {
        final InputStream stream = connection.getInputStream();
        try {
            // The body is decoded as UTF-8 whatever charset the response declares. Anything but a
            // single JSON object throws JSONException.
            return new JSONObject(new String(StreamUtils.readInputStream(stream), StandardCharsets.UTF_8));
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            StreamUtils.closeStream(stream);
        }
    }
}
