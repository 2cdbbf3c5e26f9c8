/*
 * Attaches timing to asynchronous calls: each wrapCallback returns a Callback that finishes a
 * Tracer or stops a PlatformMetricsTimer before handing either outcome to the wrapped callback.
 * startVerboseTimer creates and starts a timer that is ready to be wrapped.
 */
package com.amazon.identity.platform.metric;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.framework.Tracer;

public final class MetricsHelper {
    private MetricsHelper() {
    }

    /**
     * A callback that finishes the trace when the answer comes, then passes the answer on.
     */
    public static Callback wrapCallback(final Tracer tracer, final Callback callback) {
        return new Callback() {
            @Override
            public void onSuccess(final Bundle result) {
                // The trace is finished before forwarding, so work done inside the wrapped
                // callback is not included.
                tracer.finishTrace();
                callback.onSuccess(result);
            }

            @Override
            public void onError(final Bundle errorBundle) {
                tracer.finishTrace();
                callback.onError(errorBundle);
            }
        };
    }

    /**
     * A callback that stops the timer when the answer comes, then passes the answer on.
     */
    public static Callback wrapCallback(final PlatformMetricsTimer timer, final Callback callback) {
        return new Callback() {
            @Override
            public void onSuccess(final Bundle result) {
                // PlatformMetricsTimer.stop records only once, so a second answer through this
                // wrapper logs nothing more.
                timer.stop();
                callback.onSuccess(result);
            }

            @Override
            public void onError(final Bundle errorBundle) {
                timer.stop();
                callback.onError(errorBundle);
            }
        };
    }

    public static PlatformMetricsTimer startVerboseTimer(final String component, final String name) {
        final PlatformMetricsTimer timer = new PlatformMetricsTimer(component, name);
        // The timer runs from here, so the time measured includes any wait before the call itself
        // begins.
        timer.start();
        return timer;
    }
}
