/*
 * Renders a Bundle as text for logs.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Bundle;

public final class BundleUtils {
    private BundleUtils() {
    }

    /**
     * Lists every key and value, e.g. "{key1=value1, key2=value2}"; null gives "null".
     */
    public static String toString(final Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder("{");
        for (final String key : bundle.keySet()) {
            // A length above 1 means a pair already follows the opening brace, so separators go
            // only between pairs; an empty bundle gives "{}".
            if (builder.length() > 1) {
                builder.append(", ");
            }
            // Values go through append(Object), so a null value prints as null.
            builder.append(key).append('=').append(bundle.get(key));
        }
        return builder.append('}').toString();
    }
}
