/*
 * A device data value paired with whether it is persistent; both are fixed at construction.
 */
package com.amazon.identity.auth.device;

public class DeviceDataInfo {
    public final String value;
    public final boolean isPersistent;

    public DeviceDataInfo(final String value, final boolean isPersistent) {
        this.value = value;
        this.isPersistent = isPersistent;
    }
}
