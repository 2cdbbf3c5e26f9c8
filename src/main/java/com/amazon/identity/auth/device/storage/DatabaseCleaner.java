package com.amazon.identity.auth.device.storage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.identity.auth.device.attribute.DeviceAttribute;
import com.amazon.identity.auth.device.framework.PlatformWrapper;

public final class DatabaseCleaner {
    private DatabaseCleaner() {
    }

    /**
     * Cleans out rows that distributed storages keep as deleted until every copy has seen them. The
     * single central storage deletes rows at once, so it only stops.
     */
    public static class DatabaseCleaningService extends Service {
        public static boolean isValidOnThisPlatform(final PlatformWrapper platform) {
            return !platform.hasDeviceAttribute(DeviceAttribute.CentralAPK);
        }

        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }
    }
}
