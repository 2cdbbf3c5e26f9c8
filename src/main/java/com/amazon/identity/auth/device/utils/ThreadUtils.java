/*
 * Provides the program's shared threads: a cached pool of named daemon threads for background
 * work, and one lazily created looper thread whose Handler serves every caller. A helper also
 * tells whether the caller is on the main thread.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtils {
    /**
     * The cached pool creates threads on demand and reuses idle ones, so submitted work never
     * waits for a free thread.
     */
    private static final ExecutorService BACKGROUND_EXECUTOR =
            Executors.newCachedThreadPool(getNamedThreadFactory("MAPBackground"));

    private static Handler sMapLooperHandler;

    private ThreadUtils() {
    }

    public static void submitToBackgroundThread(final Runnable runnable) {
        BACKGROUND_EXECUTOR.execute(runnable);
    }

    /**
     * Threads are named "name-N" and are daemons, so idle pool threads never keep the process alive.
     */
    public static ThreadFactory getNamedThreadFactory(final String name) {
        // Each factory has its own counter, so numbering starts at 1 for every name:
        // MAPBackground-1, MAPBackground-2.
        final AtomicInteger count = new AtomicInteger(0);
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                final Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * A Handler on one HandlerThread shared by the whole process, started on first use.
     */
    public static synchronized Handler getMapLooperHandler() {
        // Because the method is synchronized, racing first callers still start only one
        // HandlerThread.
        if (sMapLooperHandler == null) {
            final HandlerThread thread = new HandlerThread("MAPLooper");
            // The thread must be started before getLooper, which waits until the looper exists.
            thread.start();
            sMapLooperHandler = new Handler(thread.getLooper());
        }
        return sMapLooperHandler;
    }

    public static boolean isRunningOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
