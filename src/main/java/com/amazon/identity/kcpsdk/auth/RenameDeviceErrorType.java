/*
 * The kinds of rename failure that RenameDeviceResponseParser maps server errors onto.
 */
package com.amazon.identity.kcpsdk.auth;

public enum RenameDeviceErrorType {
    RenameDeviceErrorTypeAlreadyUsed,
    RenameDeviceErrorTypeInvalidInput,
    RenameDeviceErrorTypeUnrecognized
}
