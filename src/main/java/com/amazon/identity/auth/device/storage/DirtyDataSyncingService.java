/*
 * A service that stops itself on every start and refuses binding.
 */
package com.amazon.identity.auth.device.storage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.identity.auth.device.attribute.DeviceAttribute;
import com.amazon.identity.auth.device.framework.PlatformWrapper;

/**
 * Syncs data changed in one app's storage to the others. With the single central storage there is
 * no other copy, so it only stops.
 */
public class DirtyDataSyncingService extends Service {
    /**
     * True only when the device lacks the CentralAPK attribute.
     */
    public static boolean isValidOnThisPlatform(final PlatformWrapper platform) {
        return !platform.hasDeviceAttribute(DeviceAttribute.CentralAPK);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Passing startId stops the service only if no later start request has arrived.
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Null refuses binding, so the service can only be started.
        return null;
    }
}
