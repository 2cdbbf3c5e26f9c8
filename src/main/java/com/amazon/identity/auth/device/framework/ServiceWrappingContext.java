/*
 * Names handled here are matched by exact string. Most return a new object bound to this wrapper
 * on every call, while the data storage factory comes from its getInstance and the executor is one
 * static instance. create() never wraps a wrapper twice, and getDataStorage is a shortcut through
 * the same factory.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.content.ContextWrapper;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.RegisterAccountHelper;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A context that also answers getSystemService for the program's own services and passes every
 * other name on. Wrapping touches nothing of the wrapped context, so a component may wrap itself
 * before it is attached.
 */
public class ServiceWrappingContext extends ContextWrapper {

    /**
     * Static, so every wrapper in the process shares one worker thread, and submitted tasks run
     * one at a time in submission order.
     */
    private static final ExecutorService SINGLE_THREADED_EXECUTOR =
            Executors.newSingleThreadExecutor(ThreadUtils.getNamedThreadFactory("dcp_single_threaded_executor"));

    private ServiceWrappingContext(final Context base) {
        super(base);
    }

    public static ServiceWrappingContext create(final Context context) {
        // Returning an existing wrapper keeps lookups one level deep instead of stacking wrappers.
        if (context instanceof ServiceWrappingContext) {
            return (ServiceWrappingContext) context;
        }
        return new ServiceWrappingContext(context);
    }

    @Override
    public Object getSystemService(final String name) {
        if ("dcp_amazon_account_man".equals(name)) {
            return new AmazonAccountManager(this);
        } else if ("dcp_data_storage_factory".equals(name)) {
            return DataStorageFactoryImpl.getInstance(this);
        } else if ("dcp_account_register_helper".equals(name)) {
            return new RegisterAccountHelper(this);
        } else if ("dcp_token_mangement".equals(name)) {
            return new TokenManagement(this);
        } else if ("dcp_single_threaded_executor".equals(name)) {
            return SINGLE_THREADED_EXECUTOR;
        } else if ("sso_platform".equals(name)) {
            return new PlatformWrapper(this);
        }
        // Any other name, including Android's own services, goes to the wrapped context.
        return super.getSystemService(name);
    }

    public DataStorage getDataStorage() {
        return DataStorageFactoryImpl.getInstance(this).getDataStorage();
    }
}
