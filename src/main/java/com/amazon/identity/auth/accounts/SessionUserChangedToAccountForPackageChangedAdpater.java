/*
 * Forwards every received intent as one account-for-package-changed broadcast, whatever the
 * intent's action or extras, so receivers of that broadcast also learn of session user changes.
 */
package com.amazon.identity.auth.accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.identity.auth.device.attribute.DeviceAttribute;
import com.amazon.identity.auth.device.framework.PlatformWrapper;

/**
 * Hands a change of session users on as the account-for-package-changed broadcast.
 */
public class SessionUserChangedToAccountForPackageChangedAdpater extends BroadcastReceiver {
    /**
     * This receiver applies only on platforms that have the CentralAPK device attribute.
     */
    public static boolean isValidOnThisPlatform(final PlatformWrapper platform) {
        return platform.hasDeviceAttribute(DeviceAttribute.CentralAPK);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AccountStateBroadcasts.sendAccountForPackageChangedBroadcast(context);
    }
}
