/*
 * Converts minutes into another TimeUnit; TimeUnit.convert truncates, so 90 minutes gives 1 in
 * hours.
 */
package com.amazon.identity.auth.device.utils;

import java.util.concurrent.TimeUnit;

public final class TimeUtil {
    private TimeUtil() {
    }

    public static long fromMinutesTo(final long minutes, final TimeUnit unit) {
        return unit.convert(minutes, TimeUnit.MINUTES);
    }
}
