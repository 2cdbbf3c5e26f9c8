/*
 * Resolves the binder caller's first package name from its calling UID. When no package is found,
 * it falls back to the calling PID as a string.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.os.Binder;

public final class ServiceHelper {
    public static String getPackageNameFromUID(Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages != null) {
            if (packages.length != 0) {
                return packages[0];
            }
        }
        return String.valueOf(Binder.getCallingPid());
    }
}
