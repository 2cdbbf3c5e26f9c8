package com.amazon.identity.auth.device.attribute;

/**
 * Attributes a device may have.
 */
public enum DeviceAttribute {
    /** The central identity app is installed, and its single storage serves every app. */
    CentralAPK
}
