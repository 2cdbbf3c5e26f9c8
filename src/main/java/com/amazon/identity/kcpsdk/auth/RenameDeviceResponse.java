/*
 * Immutable result of parsing a rename answer; RenameDeviceResponseParser fills exactly one of the
 * two fields and leaves the other null.
 */
package com.amazon.identity.kcpsdk.auth;

/**
 * Either the name the server gave the device or the server's error.
 */
public class RenameDeviceResponse {
    private final String mDeviceName;
    private final RenameDeviceError mError;

    public RenameDeviceResponse(final String deviceName, final RenameDeviceError error) {
        mDeviceName = deviceName;
        mError = error;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public RenameDeviceError getError() {
        return mError;
    }
}
