/*
 * Wraps a RenameDeviceErrorType in an immutable object that RenameDeviceResponse carries.
 */
package com.amazon.identity.kcpsdk.auth;

public class RenameDeviceError {
    private final RenameDeviceErrorType mType;

    public RenameDeviceError(final RenameDeviceErrorType type) {
        mType = type;
    }

    public RenameDeviceErrorType getType() {
        return mType;
    }
}
