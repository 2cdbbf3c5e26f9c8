/*
 * Holds a device name and turns it into a POST WebRequest to the relative path /device/rename with
 * a JSON body, marked as needing authentication.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.HttpVerb;
import com.amazon.identity.kcpsdk.common.WebRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The signed request that renames the device of the signing account.
 */
public class RenameDeviceRequest {
    private String mDeviceName;

    public RenameDeviceRequest() {
    }

    /**
     * @return false, leaving the request unchanged, for a null or blank name.
     */
    public boolean setDeviceName(final String deviceName) {
        // A name of only whitespace is rejected, but an accepted name is stored untrimmed, so "
        // Kitchen " keeps its spaces.
        if (deviceName == null || deviceName.trim().length() == 0) {
            return false;
        }
        mDeviceName = deviceName;
        return true;
    }

    public WebRequest getWebRequest() {
        final WebRequest request = new WebRequest();
        request.setUrl("/device/rename");
        request.setVerb(HttpVerb.HttpVerbPost);
        request.setAuthenticationRequired(true);
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        try {
            // Without an accepted name, JSONObject.put with a null value removes the key, so the
            // body is then the object {}.
            request.setBody(new JSONObject().put("device_name", mDeviceName).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        return request;
    }
}
