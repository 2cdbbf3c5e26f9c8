/*
 * Measures elapsed time with SystemClock.elapsedRealtime, which keeps counting during sleep and
 * ignores changes to the wall clock, and logs the result through MAPLog.
 */
package com.amazon.identity.platform.metric;

import android.os.SystemClock;

import com.amazon.identity.auth.device.utils.MAPLog;

/**
 * Times one operation; the time from start() to the first stop() goes to the log, as the device's
 * metrics service is not available to this program.
 */
public class PlatformMetricsTimer {
    private static final String TAG = PlatformMetricsTimer.class.getName();

    private final String mComponent;
    private final String mName;
    /**
     * -1 marks a timer that is not running; start sets it and stop resets it.
     */
    private long mStartMs = -1;

    public PlatformMetricsTimer(final String component, final String name) {
        mComponent = component;
        mName = name;
    }

    public synchronized void start() {
        // Calling start again restarts the interval from now.
        mStartMs = SystemClock.elapsedRealtime();
    }

    /**
     * A timer that was not started, or has already stopped, records nothing.
     */
    public synchronized void stop() {
        if (mStartMs < 0) {
            return;
        }
        // A start at 5000 ms and a stop at 5250 ms log 250 ms.
        MAPLog.i(TAG, "Metric timer %s:%s = %d ms", mComponent, mName, SystemClock.elapsedRealtime() - mStartMs);
        mStartMs = -1;
    }
}
