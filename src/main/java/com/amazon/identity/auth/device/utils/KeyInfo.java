/*
 * Splits a caller's key into its package and key parts.
 */
package com.amazon.identity.auth.device.utils;

/**
 * A key as callers pass it: "packageName/key", or a plain "key" that belongs to no package.
 */
public final class KeyInfo {
    private final String mPackageName;
    private final String mKey;

    private KeyInfo(final String packageName, final String key) {
        mPackageName = packageName;
        mKey = key;
    }

    /**
     * Null gives null. Package names hold no '/', so the first one ends the package name.
     */
    public static KeyInfo parseKey(final String fullKey) {
        if (fullKey == null) {
            return null;
        }
        // Only the first slash splits. "com.example.app/a/b" gives package "com.example.app" and
        // key "a/b", while "token" gives a null package and key "token".
        final int slash = fullKey.indexOf('/');
        if (slash < 0) {
            return new KeyInfo(null, fullKey);
        }
        return new KeyInfo(fullKey.substring(0, slash), fullKey.substring(slash + 1));
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getKey() {
        return mKey;
    }
}
