/*
 * Starts the app's background parts in a fixed order on each process start: the AccountManager
 * stubs first, then SNDS initialization, then SSO migration.
 */
package com.amazon.imp;

import android.app.Application;

import com.amazon.identity.auth.device.framework.AccountManagerStubber;
import com.amazon.identity.auth.device.framework.SSOMigration;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.snds.CoreSNDSInit;

/**
 * Sets the start-up parts going: the AccountManager stubs, the SNDS initializer, and the SSO
 * migration, which must not run on the main thread.
 */
public class SecurityApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AccountManagerStubber.init(this);
        CoreSNDSInit.getInstance(this).initialize();
        // Migration is queued rather than run inline, so onCreate returns without waiting and
        // migration may still be running when other components start.
        ThreadUtils.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                SSOMigration.getInstance(SecurityApplication.this).migrateToCurrent();
            }
        });
    }
}
