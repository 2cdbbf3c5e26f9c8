/*
 * Keeps one process-wide factory, and with it one CentralLocalDataStorage, tied to an application
 * context. getInstance is synchronized, so concurrent callers get the same instance.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;

/**
 * Hands out the one storage of the application; a new application context gets a new storage.
 */
public class DataStorageFactoryImpl implements DataStorageFactory {

    private static DataStorageFactoryImpl sInstance;

    private final Context mAppContext;
    private final DataStorage mDataStorage;

    private DataStorageFactoryImpl(final Context appContext) {
        mAppContext = appContext;
        mDataStorage = new CentralLocalDataStorage(appContext);
    }

    public static synchronized DataStorageFactoryImpl getInstance(final Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by identity, so a different context object replaces both the
        // factory and its storage.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new DataStorageFactoryImpl(appContext);
        }
        return sInstance;
    }

    @Override
    public DataStorage getDataStorage() {
        return mDataStorage;
    }
}
