/*
 * Classifies keys by the customer attribute property prefix; a null key or KeyInfo is never a
 * customer attribute.
 */
package com.amazon.identity.auth.attributes;

import com.amazon.identity.auth.device.utils.KeyInfo;

public final class CustomerAttributeStoreKeyUtils {
    private static final String CUSTOMER_ATTRIBUTE_PREFIX = "com.amazon.dcp.sso.property.";

    private CustomerAttributeStoreKeyUtils() {
    }

    /**
     * Customer attribute keys are updated by the attribute store; every other key is a token type.
     */
    public static boolean canUpdateCredentials(final KeyInfo keyInfo) {
        return keyInfo != null && isCustomerAttributeKey(keyInfo.getKey());
    }

    /**
     * Customer attributes are kept by the server as well as on the device.
     */
    static boolean isCustomerAttributeKey(final String key) {
        // Example: the device name property key that RenameDevice writes starts with this prefix.
        return key != null && key.startsWith(CUSTOMER_ATTRIBUTE_PREFIX);
    }
}
