/*
 * Answers device data lookups by key from platform values: the serial number from Build, and the
 * device type from a platform setting with a built-in fallback. One instance is cached per
 * application context, and a caller with a different application context replaces it. An unknown
 * key raises DeviceDataStoreException instead of returning null.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.os.Build;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.setting.PlatformSettings;

/**
 * The device data values this program knows, read from the platform.
 */
public class DeviceDataLogic {
    private static final String KEY_DEVICE_SERIAL_NUMBER = "DeviceSerialNumber";
    private static final String KEY_DEVICE_TYPE = "DeviceType";
    /** A device build may name its device type in this setting. */
    private static final String SETTING_DEVICE_TYPE = "com.amazon.identity.auth.device.type";
    private static final String DEFAULT_DEVICE_TYPE = "A1IMPDEVICETYPE";

    private static final String TAG = DeviceDataLogic.class.getName();
    private static DeviceDataLogic sInstance;

    private final Context mContext;

    private DeviceDataLogic(final Context context) {
        mContext = context;
    }

    public static synchronized DeviceDataLogic getInstance(final Context context) {
        final Context appContext = context.getApplicationContext();
        // The comparison is by identity, so a different application context rebuilds the cached
        // instance, and keeping the application context keeps the cache from holding an Activity.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DeviceDataLogic(appContext);
        }
        return sInstance;
    }

    public DeviceDataInfo getValue(final String key) throws DeviceDataStoreException {
        if (KEY_DEVICE_SERIAL_NUMBER.equals(key)) {
            return new DeviceDataInfo(getSerialNumber(), true);
        } else if (KEY_DEVICE_TYPE.equals(key)) {
            // When the setting is absent, DEFAULT_DEVICE_TYPE is returned, and both values are
            // marked persistent.
            return new DeviceDataInfo(PlatformSettings.getInstance(mContext).getSettingString(SETTING_DEVICE_TYPE, DEFAULT_DEVICE_TYPE), true);
        }
        // Keys match case-sensitively, so "devicetype" also ends up here.
        throw new DeviceDataStoreException("Unknown device data key: " + key);
    }

    /**
     * The suppression covers the deprecated Build.SERIAL used in the fallback.
     */
    @SuppressWarnings("deprecation")
    private static String getSerialNumber() {
        try {
            return Build.getSerial();
        } catch (final SecurityException e) {
            // Build.getSerial needs a privileged permission; without it only the old field is left.
            MAPLog.w(TAG, "No permission to read the serial number, using Build.SERIAL");
            return Build.SERIAL;
        }
    }
}
