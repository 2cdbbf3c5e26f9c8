/*
 * Holds the cursor column names that DeviceDataProvider clients use to read back a failure.
 */
package com.amazon.identity.auth.device;

/**
 * The layout shared with the clients of DeviceDataProvider.
 */
public final class DeviceDataCommunication {
    /** Columns of the cursor that carries an error: the serialized DeviceDataStoreException. */
    public static final String[] ERROR_COLUMNS = {"exception"};

    private DeviceDataCommunication() {
    }
}
