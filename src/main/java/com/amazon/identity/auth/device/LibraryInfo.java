/*
 * Static helpers that report the library's fixed name and whether a central identity APK is
 * present, delegating that check to CentralApkUtils.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.utils.CentralApkUtils;

public final class LibraryInfo
{
    private LibraryInfo()
    {
        throw new AssertionError();
    }

    public static String getLibraryName()
    {
        return "MAPClientLib";
    }

    /** Does identity SSO exist */
    public static boolean doesIdentitySSOExist(final Context context)
    {
        return CentralApkUtils.hasCentralAPK(context);
    }
}
