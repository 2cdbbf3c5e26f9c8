/*
 * Answers whether the device has a given attribute; only CentralAPK is looked up, through
 * CentralApkUtils, and every other attribute reports false.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;

import com.amazon.identity.auth.device.attribute.DeviceAttribute;

public final class Platform {
    private Platform() {
    }

    public static boolean hasDeviceAttribute(final Context context, final DeviceAttribute attribute) {
        switch (attribute) {
        case CentralAPK:
            return CentralApkUtils.hasCentralAPK(context);
        default:
            return false;
        }
    }
}
