/*
 * Drives SSOMigration through a fresh instance per test. It checks the version the migration
 * records and which services and receivers it enables or disables, depending on whether the
 * central app is installed. Migrations run on a worker thread through migrateInBackground, because
 * migrateToCurrent throws IllegalStateException on the main thread; any failure from that thread
 * is rethrown on the test thread. The recorded version lives in the preferences from getStore, so
 * presetting or clearing it decides which steps run.
 */
package com.amazon.identity.auth.device.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amazon.identity.auth.accounts.SessionUserChangedToAccountForPackageChangedAdpater;
import com.amazon.identity.auth.device.storage.DatabaseCleaner;
import com.amazon.identity.auth.device.storage.DirtyDataSyncingService;
import com.amazon.identity.auth.device.storage.LambortishClock;
import com.amazon.imp.TestSupport;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A plain application, so that no start-up migration of the application's own runs beside the
// test's; the test's migration is its own instance, not the process-wide one.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SSOMigrationTest {
    private Application mApp;
    private SSOMigration mMigration;

    @Before
    public void startFromAFreshInstall() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The Context constructor is reached by reflection and made accessible before use.
        final Constructor<SSOMigration> constructor = SSOMigration.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        mMigration = constructor.newInstance(mApp);
    }

    @Test
    public void migrationRecordsTheVersionAndSetsTheComponentsForTheCentralApp() throws Throwable {
        // Android changes the state only of components that the manifest declares.
        final PackageManager packageManager = mApp.getPackageManager();
        // Each lookup throws NameNotFoundException if the component is not declared, so the test
        // fails here instead of asserting states Android would never change. The timestamp
        // receiver's lookup passes MATCH_DISABLED_COMPONENTS so that it is found even when
        // declared disabled.
        packageManager.getServiceInfo(new ComponentName(mApp, DirtyDataSyncingService.class), 0);
        packageManager.getServiceInfo(new ComponentName(mApp, DatabaseCleaner.DatabaseCleaningService.class), 0);
        packageManager.getReceiverInfo(new ComponentName(mApp, LambortishClock.ChangeTimestampsBroadcastReceiver.class),
                PackageManager.MATCH_DISABLED_COMPONENTS);
        packageManager.getReceiverInfo(new ComponentName(mApp, SessionUserChangedToAccountForPackageChangedAdpater.class), 0);

        migrateInBackground(SSOMigration.CURRENT_SSO_VERSION);

        // With the central app present, the migration records version 4, disables both storage
        // services and leaves both receivers at their default state.
        assertEquals(4, SSOMigration.getMAPVersion(mApp));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DirtyDataSyncingService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DatabaseCleaner.DatabaseCleaningService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(SessionUserChangedToAccountForPackageChangedAdpater.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(LambortishClock.ChangeTimestampsBroadcastReceiver.class));
    }

    @Test
    public void withoutTheCentralAppTheDistributedComponentsAreEnabled() throws Throwable {
        // Without the package, the result is the reverse for the receivers: the timestamp receiver
        // is explicitly enabled and the adapter is disabled. DirtyDataSyncingService is left at
        // its default.
        shadowOf(mApp.getPackageManager()).deletePackage("com.amazon.imp");
        migrateInBackground(SSOMigration.CURRENT_SSO_VERSION);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LambortishClock.ChangeTimestampsBroadcastReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SessionUserChangedToAccountForPackageChangedAdpater.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(DirtyDataSyncingService.class));
    }

    @Test
    public void recordedStepsDoNotRunAgainAndAPartialMigrationStops() throws Throwable {
        // Presetting version 4 marks every step as done, so migrating again leaves the service at
        // default: the step that disables it does not repeat.
        SSOMigration.setCurrentMAPVersion(SSOMigration.getStore(mApp), 4);
        migrateInBackground(SSOMigration.CURRENT_SSO_VERSION);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(DirtyDataSyncingService.class));

        // commit writes synchronously, so the worker thread sees a fresh install. Migrating only
        // to version 2 records 2 and stops before the step that disables the service.
        SSOMigration.getStore(mApp).edit().clear().commit();
        migrateInBackground(2);
        assertEquals(2, SSOMigration.getMAPVersion(mApp));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(DirtyDataSyncingService.class));
    }

    @Test
    public void theAdapterHandsASessionUserChangeOnAsAccountForPackageChanged() {
        // The adapter receiver turns a session-user-changed broadcast into an
        // account-for-package-changed broadcast. The main looper must be idled for the delivery to
        // happen.
        mApp.sendBroadcast(new Intent("com.amazon.dcp.sso.action.session.user.changed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestSupport.broadcasts(mApp, "com.amazon.identity.auth.account.for.package.changed").isEmpty());
    }

    @Test(expected = IllegalStateException.class)
    public void migrationOnTheMainThreadThrows() {
        mMigration.migrateToCurrent();
    }

    /**
     * Any Throwable, assertion errors included, is captured and rethrown. The join waits up to 20
     * seconds, and the isAlive check fails a hung migration instead of letting the test continue.
     */
    private void migrateInBackground(final int version) throws Throwable {
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final Thread thread = new Thread(() -> {
            try {
                mMigration.migrateToVersion(version);
            } catch (final Throwable t) {
                failure.set(t);
            }
        });
        thread.start();
        thread.join(20000);
        assertFalse(thread.isAlive());
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /**
     * COMPONENT_ENABLED_STATE_DEFAULT here means the migration never set the component's state.
     */
    private int state(final Class<?> component) {
        return mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, component));
    }
}
