/*
 * Groups a clock-change receiver that only logs the broadcast's action.
 */
package com.amazon.identity.auth.device.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.identity.auth.device.attribute.DeviceAttribute;
import com.amazon.identity.auth.device.framework.PlatformWrapper;
import com.amazon.identity.auth.device.utils.MAPLog;

public final class LambortishClock {
    private LambortishClock() {
    }

    /**
     * Moves the timestamps that distributed storages order their changes by when the device clock
     * changes. The single central storage orders nothing by time, so there is nothing to move.
     */
    public static class ChangeTimestampsBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = ChangeTimestampsBroadcastReceiver.class.getName();

        /**
         * Same rule as DirtyDataSyncingService: valid only on devices without the CentralAPK
         * attribute.
         */
        public static boolean isValidOnThisPlatform(final PlatformWrapper platform) {
            return !platform.hasDeviceAttribute(DeviceAttribute.CentralAPK);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only logs the action. No stored value changes, so expiry times such as those
            // OAuthTokenManager records keep their recorded epoch values.
            MAPLog.i(TAG, "Clock changed: " + intent.getAction());
        }
    }
}
