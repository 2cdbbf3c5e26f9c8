/*
 * Lists the ways a registration can identify the account, and fromName parses these names
 * case-insensitively.
 */
package com.amazon.identity.auth.device.api;

/**
 * What a registration sends to the server to identify the account.
 */
public enum RegistrationType {
    WITH_LOGIN_CREDENTIALS,
    WITH_DEVICE_SECRET,
    FROM_ATMAIN,
    FROM_ACCESS_TOKEN,
    WITH_EXPLICIT_URL;

    /**
     * The constant whose name matches, ignoring case; null for null or an unknown name.
     */
    public static RegistrationType fromName(final String name) {
        for (final RegistrationType type : values()) {
            // equalsIgnoreCase is false for null, so a null name falls through to null, while
            // "with_device_secret" matches WITH_DEVICE_SECRET.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
