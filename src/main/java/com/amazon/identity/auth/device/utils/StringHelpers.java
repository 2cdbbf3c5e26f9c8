/*
 * Null-tolerant string joining and splitting helpers built on Android TextUtils. Both join
 * overloads pass null input through as null, and splitToSet turns text into an unordered set
 * without duplicates.
 */
package com.amazon.identity.auth.device.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class StringHelpers {
    public static String join(String delimiter, String[] elements) {
        if (elements == null) {
            return null;
        }
        return StringHelpers.join(delimiter, Arrays.asList(elements));
    }

    public static String join(String delimiter, Collection<String> elements) {
        if (elements == null) {
            return null;
        }
        return TextUtils.join(delimiter, elements);
    }

    public static Set<String> splitToSet(String string, String pattern) {
        // TextUtils.isEmpty covers both null and empty, so null input gives an empty set instead
        // of reaching split.
        String[] valuesArray = TextUtils.isEmpty(string) ? new String[]{} : TextUtils.split(string, pattern);
        return new HashSet<String>(Arrays.asList(valuesArray));
    }
}
