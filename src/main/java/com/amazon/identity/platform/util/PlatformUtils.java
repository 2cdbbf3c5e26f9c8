/*
 * Reports that accounts are backed by AccountManager; the context is unused and the answer is true
 * on every call.
 */
package com.amazon.identity.platform.util;

import android.content.Context;

public final class PlatformUtils {

    private PlatformUtils() {
    }

    /**
     * Accounts on this platform are mirrored into Android's AccountManager (see
     * AccountManagerStubber).
     */
    public static boolean isBackedByAccountManager(final Context context) {
        return true;
    }
}
