package com.amazon.identity.snds.activities.requestpermissions;

/**
 * Each value's string goes into the "SNDS.error" extra, so callers see exactly these strings.
 */
public enum RequestPermissionsError {

    NETWORK_ERROR("network"),

    USER_ERROR("user");

    private final String mIntentValue;

    RequestPermissionsError(String intentValue) {
        mIntentValue = intentValue;
    }

    /**
     * @return The value to put into the "SNDS.error" intent extra.
     */
    public String getIntentValue() {
        return mIntentValue;
    }
}
