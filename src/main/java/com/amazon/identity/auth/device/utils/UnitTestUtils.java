/*
 * Always reports false, so code guarded by this check takes its normal, non-test path.
 */
package com.amazon.identity.auth.device.utils;

public final class UnitTestUtils {
    private UnitTestUtils() {
    }

    /**
     * Migration runs in every host of this program.
     */
    public static boolean isRunningInUnitTest() {
        return false;
    }
}
