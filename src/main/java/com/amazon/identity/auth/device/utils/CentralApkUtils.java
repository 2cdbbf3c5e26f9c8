/*
 * Checks for the package com.amazon.imp: whether it is installed on the device, and whether the
 * current code runs inside it.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CentralApkUtils {
    private static final String CENTRAL_PACKAGE_NAME = "com.amazon.imp";

    private CentralApkUtils() {
    }

    public static boolean hasCentralAPK(final Context context) {
        try {
            // Flags 0 request no extra details; only whether NameNotFoundException is thrown
            // matters.
            context.getPackageManager().getPackageInfo(CENTRAL_PACKAGE_NAME, 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isRunningInCentralAPK(final Context context) {
        return CENTRAL_PACKAGE_NAME.equals(context.getPackageName());
    }
}
