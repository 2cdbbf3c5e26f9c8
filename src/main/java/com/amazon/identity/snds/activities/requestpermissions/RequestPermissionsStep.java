package com.amazon.identity.snds.activities.requestpermissions;

/**
 * Ordinals serve as activity request codes, so reordering the constants changes those codes.
 */
public enum RequestPermissionsStep {

    // start
    START,

    // link account
    CHECK_LINK_STATUS,
    LINK_SN_ACCOUNT,

    // check permissions
    CHECK_PERMISSIONS,

    // Facebook specific - check if token can be extended
    CHECK_EXTENDABLE_TOKEN,
    CHECK_VALID_TOKEN,

    // request window
    REQUEST_PERMISSIONS_NATIVE,
    GRANT_PERMISSIONS_NATIVE,
    REQUEST_PERMISSIONS_WEB,

    // end
    END_OK, END_FAILED
}
