/*
 * Holds shared constants: the pseudo directed id for device-level storage and the outcomes of
 * renaming a device.
 */
package com.amazon.identity.auth.device.utils;

public final class AccountConstants {

    private AccountConstants() {
    }

    public static final class AmazonAccountInformation {

        /**
         * The pseudo directed id under which device-level values are stored. It is never an
         * account.
         */
        public static final String ANONYMOUS_ACCOUNT = "com.amazon.dcp.sso.AnonymousAccount";

        private AmazonAccountInformation() {
        }
    }

    public enum DeviceRenameError {
        NO_AMAZON_ACCOUNT,
        INVALID_INPUT,
        NETWORK_FAILURE,
        AUTHENTICATION_FAILED,
        PARSE_ERROR,
        UNRECOGNIZED,
        NAME_ALREADY_USED
    }
}
