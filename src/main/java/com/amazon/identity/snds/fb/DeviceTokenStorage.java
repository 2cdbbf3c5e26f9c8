/*
 * Keeps one account's Facebook device token, and the time it was saved, as two user-data entries
 * under the account's directed id. Both entries go through one DataStorage fetched at
 * construction. setDeviceToken writes the two entries together, so getDeviceToken and
 * getDeviceTokenMillis always describe the same save. A null directed id turns writes into a
 * logged no-op and reads into null or 0.
 */
package com.amazon.identity.snds.fb;

import android.content.Context;

import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.MAPLog;

/**
 * The Facebook device token of one account and the time it was stored, kept as the account's
 * user data. Without an account nothing is stored and no token is found.
 */
public class DeviceTokenStorage {
    private static final String TAG = DeviceTokenStorage.class.getName();
    private static final String KEY_DEVICE_TOKEN = "com.amazon.dcp.snds.fb.device_token";
    private static final String KEY_DEVICE_TOKEN_MILLIS = "com.amazon.dcp.snds.fb.device_token.stored_at";

    private final DataStorage mDataStorage;
    private final String mDirectedId;

    public DeviceTokenStorage(final Context context, final String directedId) {
        // Fetched once here; every later read and write of this object goes through it.
        mDataStorage = DataStorageFactoryImpl.getInstance(context).getDataStorage();
        mDirectedId = directedId;
    }

    /**
     * A null token removes the stored one and its time.
     */
    public void setDeviceToken(final String deviceToken) {
        if (mDirectedId == null) {
            MAPLog.w(TAG, "No account to store the device token for");
            return;
        }
        mDataStorage.setUserData(mDirectedId, KEY_DEVICE_TOKEN, deviceToken);
        // Written right after the token, so the time always belongs to the current token. A null
        // token clears the time as well, and getDeviceTokenMillis then reports 0.
        mDataStorage.setUserData(mDirectedId, KEY_DEVICE_TOKEN_MILLIS,
                deviceToken == null ? null : Long.toString(System.currentTimeMillis()));
    }

    public String getDeviceToken() {
        return mDirectedId == null ? null : mDataStorage.getUserData(mDirectedId, KEY_DEVICE_TOKEN);
    }

    /**
     * Milliseconds since the epoch when the token was stored; 0 when there is none.
     */
    public long getDeviceTokenMillis() {
        final String millis = mDirectedId == null ? null : mDataStorage.getUserData(mDirectedId, KEY_DEVICE_TOKEN_MILLIS);
        if (millis == null) {
            return 0;
        }
        try {
            // For example, a stored "12345" parses to 12345L. Any text that is not a base-10 long
            // lands in the catch and gives 0, the same as no entry.
            return Long.parseLong(millis);
        } catch (final NumberFormatException e) {
            MAPLog.w(TAG, "Stored device token time is not a number");
            return 0;
        }
    }
}
