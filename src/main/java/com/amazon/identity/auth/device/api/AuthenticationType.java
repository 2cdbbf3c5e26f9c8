/*
 * Names the kinds of authentication, and parse maps an exact, case-sensitive constant name back to
 * its value.
 */
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    ADPAuthenticator,
    DeviceAuthenticator,
    OAuth;

    /**
     * @return the type of that name, or null for null or an unknown name.
     */
    public static AuthenticationType parse(final String name) {
        for (final AuthenticationType type : values()) {
            // equals is called on the constant's name, so a null argument matches nothing.
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
