/*
 * Checked exception for a device data key that has no value, such as a key that DeviceDataLogic
 * does not know.
 */
package com.amazon.identity.auth.device.api;

/**
 * A device data value that cannot be given. Serializable, as it reaches other apps serialized.
 */
public class DeviceDataStoreException extends Exception {
    private static final long serialVersionUID = 4105542236120339131L;

    public DeviceDataStoreException(final String message) {
        super(message);
    }
}
