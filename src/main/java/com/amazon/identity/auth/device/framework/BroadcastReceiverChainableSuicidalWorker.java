/*
 * Registers a receiver for getIntentAction(), starts the service, and blocks the calling thread on
 * a latch until the broadcast arrives or the time limit passes. Every outcome ends with the
 * receiver unregistered, and no outcome is reported to the caller: the method just returns.
 */
package com.amazon.identity.auth.device.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.identity.auth.device.utils.MAPLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the service its intent names and waits, for a limited time, for the broadcast that tells
 * the work is done. It runs once and then unregisters itself.
 */
public abstract class BroadcastReceiverChainableSuicidalWorker {
    private static final long TIME_LIMIT_MS = TimeUnit.SECONDS.toMillis(30);

    private final Context mContext;
    private final Intent mStartIntent;
    private final int mStartId;

    public BroadcastReceiverChainableSuicidalWorker(final Context context, final Intent startIntent, final int startId) {
        mContext = context;
        mStartIntent = startIntent;
        mStartId = startId;
    }

    protected abstract String getSuicidialWorkerTAG();

    protected abstract String getIntentAction();

    public void run() {
        // A count of one means the first matching broadcast releases the wait, and any later ones
        // change nothing.
        final CountDownLatch done = new CountDownLatch(1);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                done.countDown();
            }
        };
        // Registered before the service starts, so a broadcast sent at once is not missed.
        mContext.registerReceiver(receiver, new IntentFilter(getIntentAction()));
        try {
            // When no service matches the intent, or it fails to start, nothing will broadcast, so
            // run() returns without waiting.
            if (mContext.getPackageManager().resolveService(mStartIntent, 0) == null
                    || mContext.startService(mStartIntent) == null) {
                MAPLog.i(getSuicidialWorkerTAG(), "No service to start for worker " + mStartId);
            } else if (!done.await(TIME_LIMIT_MS, TimeUnit.MILLISECONDS)) {
                MAPLog.e(getSuicidialWorkerTAG(), "Worker " + mStartId + " timed out waiting for " + getIntentAction());
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            mContext.unregisterReceiver(receiver);
        }
    }
}
