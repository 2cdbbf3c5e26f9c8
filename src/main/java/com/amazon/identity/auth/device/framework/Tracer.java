/*
 * Records the elapsed-realtime clock at creation and, on finish, logs the difference, giving one
 * start line and one duration line per trace.
 */
package com.amazon.identity.auth.device.framework;

import android.os.SystemClock;

import com.amazon.identity.auth.device.utils.MAPLog;

/**
 * Traces one operation from its start to finishTrace(). The device's metrics service is not
 * available to this program, so traces go to the log.
 */
public class Tracer {
    private static final String TAG = Tracer.class.getName();

    private final String mName;
    private final long mStartMs;
    private boolean mFinished;

    private Tracer(final String name) {
        mName = name;
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // logged difference is a real duration.
        mStartMs = SystemClock.elapsedRealtime();
    }

    public static Tracer getNewTracer(final String name) {
        MAPLog.i(TAG, "Trace started: " + name);
        return new Tracer(name);
    }

    /**
     * Only the first call is recorded.
     */
    public synchronized void finishTrace() {
        // The method is synchronized, so two threads finishing at once still produce one log line,
        // and later calls return here.
        if (mFinished) {
            return;
        }
        mFinished = true;
        MAPLog.i(TAG, "Trace finished: %s took %d ms", mName, SystemClock.elapsedRealtime() - mStartMs);
    }
}
