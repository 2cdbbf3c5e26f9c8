/*
 * Parses text into a Long, giving null instead of throwing.
 */
package com.amazon.identity.auth.device.utils;

public final class StringConversionHelpers {
    private static final String TAG = StringConversionHelpers.class.getName();

    private StringConversionHelpers() {
    }

    /**
     * Null, or text that is not a decimal long, gives null.
     */
    public static Long toLong(final String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 42 " gives 42, while "4.2" or "abc"
            // throw and turn into null.
            return Long.valueOf(value.trim());
        } catch (final NumberFormatException e) {
            MAPLog.w(TAG, "Not a long value: " + value);
            return null;
        }
    }
}
