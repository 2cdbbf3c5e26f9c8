/*
 * Runs a race between a delayed timeout on the main looper and the service connection, settled by
 * finish(): the first of bind failure, connection or timeout to claim it does the work, and any
 * later one only unbinds or does nothing. The timeout is posted before binding, and the winner
 * always unbinds. A subclass gets either useService or serviceTimedOut, and also gets
 * serviceTimedOut after a useService that throws RemoteException. mDone is never cleared, so one
 * instance serves a single call().
 */
package com.amazon.identity.auth.device.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.amazon.identity.auth.device.utils.MAPLog;

import java.util.concurrent.TimeUnit;

/**
 * Binds a service, hands its binder to useService on the main thread, then unbinds. When the
 * service cannot be bound, no binder arrives within the time limit, or using it fails,
 * serviceTimedOut is called.
 */
public abstract class BoundServiceCaller {
    private static final String TAG = BoundServiceCaller.class.getName();
    /**
     * Covers only binding and the arrival of onServiceConnected, because the timeout is cancelled
     * before useService runs.
     */
    private static final long BIND_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    private final Context mContext;
    private final Intent mIntent;
    private final int mFlags;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mLock = new Object();
    private boolean mDone;

    public BoundServiceCaller(final Context context, final Intent intent, final int flags) {
        mContext = context;
        mIntent = intent;
        mFlags = flags;
    }

    protected abstract void useService(IBinder service) throws RemoteException;

    protected abstract void serviceTimedOut();

    public void call() {
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // Another path already reported, so this one only releases the binding.
                if (!finish()) {
                    unbind(this);
                    return;
                }
                // This handler belongs to this instance alone, so clearing all its callbacks
                // cancels only this call's timeout.
                mMainHandler.removeCallbacksAndMessages(null);
                try {
                    useService(service);
                } catch (final RemoteException e) {
                    MAPLog.e(TAG, "Using the service " + name + " failed", e);
                    serviceTimedOut();
                } finally {
                    unbind(this);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                MAPLog.i(TAG, "Service disconnected: " + name);
            }
        };

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (finish()) {
                    MAPLog.e(TAG, "No binder arrived in time for " + mIntent);
                    unbind(connection);
                    serviceTimedOut();
                }
            }
        };

        // Posted before binding so that a bind that never calls back still ends within the time
        // limit.
        mMainHandler.postDelayed(timeout, BIND_TIMEOUT_MS);
        boolean bound;
        try {
            bound = mContext.bindService(mIntent, connection, mFlags);
        } catch (final SecurityException e) {
            MAPLog.e(TAG, "Not allowed to bind " + mIntent, e);
            bound = false;
        }
        // Short-circuit evaluation claims finish() only when binding failed; after a successful
        // bind, the claim is left to the connection or the timeout.
        if (!bound && finish()) {
            MAPLog.e(TAG, "Could not bind " + mIntent);
            mMainHandler.removeCallbacks(timeout);
            // Released even if nothing is bound, because unbind logs and ignores any
            // IllegalArgumentException.
            unbind(connection);
            serviceTimedOut();
        }
    }

    /**
     * Returns true only for the first caller, so the connection and the timeout never both act.
     */
    private boolean finish() {
        synchronized (mLock) {
            if (mDone) {
                return false;
            }
            mDone = true;
            return true;
        }
    }

    private void unbind(final ServiceConnection connection) {
        try {
            mContext.unbindService(connection);
        } catch (final IllegalArgumentException e) {
            MAPLog.w(TAG, "Service was not bound: " + mIntent);
        }
    }
}
