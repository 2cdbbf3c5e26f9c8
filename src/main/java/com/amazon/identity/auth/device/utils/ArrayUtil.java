/*
 * Converts a string array to a new mutable HashSet. Duplicates collapse, so {"a","a","b"} gives a
 * set of two.
 */
package com.amazon.identity.auth.device.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    /**
     * A null array gives an empty set.
     */
    public static Set<String> asSet(final String[] values) {
        if (values == null) {
            return new HashSet<String>();
        }
        return new HashSet<String>(Arrays.asList(values));
    }
}
