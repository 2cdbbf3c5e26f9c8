/*
 * Runs a versioned, one-way upgrade of the library's local setup, stepping from the version
 * recorded in shared preferences up to a target version. A singleton holds four MigrationTask
 * objects, where the task at index i migrates to version i+1. migrateToVersion runs them in order
 * starting from version 1, so each step sees the earlier ones already applied. Each task runs its
 * work only when its stored version is lower and its MigrationOptions allows it on this app, then
 * records its version. The steps start the DCP data migration service, fetch COR/PFM for the
 * primary account, set up data storage, and enable or disable manifest components by platform.
 */
package com.amazon.identity.auth.device.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.SessionUserChangedToAccountForPackageChangedAdpater;
import com.amazon.identity.auth.attributes.CorPfmLogic;
import com.amazon.identity.auth.device.attribute.DeviceAttribute;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactory;
import com.amazon.identity.auth.device.storage.DatabaseCleaner;
import com.amazon.identity.auth.device.storage.DirtyDataSyncingService;
import com.amazon.identity.auth.device.storage.LambortishClock;
import com.amazon.identity.auth.device.utils.CentralApkUtils;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.Platform;
import com.amazon.identity.auth.device.utils.StreamUtils;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.auth.device.utils.UnitTestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The updating path from pre-SSO Library to SSO.
 */
public final class SSOMigration
{
    /**
     * Each version number equals the 1-based position of its task in mMigrationTasks. A new task
     * therefore needs a new constant and a raised CURRENT_SSO_VERSION.
     */
    public static final int DCP_SSO_SPLIT_VERSION = 1;
    public static final int SSO_INTL_VERSION = 2;
    public static final int INIT_DATA_STORAGE_VERSION = 3;
    public static final int DISABLE_UNNEEDED_MANIFEST_COMPONENTS_VERSION = 4;
    /**
     * Currently 4, matching the length of mMigrationTasks, so migrateToCurrent runs every task.
     */
    public static final int CURRENT_SSO_VERSION = DISABLE_UNNEEDED_MANIFEST_COMPONENTS_VERSION;
    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process.
     */
    private static SSOMigration sSSOMigrator;

    static final String TAG = SSOMigration.class.getName();
    private final PlatformWrapper mPlatform;
    final Context mContext;
    /**
     * Order matters: element 0 migrates to version 1, element 1 to version 2, and so on.
     */
    private final MigrationTask[] mMigrationTasks;

    private static abstract class MigrationTask
    {
        private final MigrationOptions mMigrationOptions;

        private MigrationTask(final MigrationOptions migrationOptions)
        {
            mMigrationOptions = migrationOptions;
        }

        protected abstract void doMigration();

        /**
         * Example: with stored version 2 and a target of 3, the task runs if its options allow it,
         * then stores 3. With stored version 3, nothing happens. If doMigration throws, the
         * version is not written, so the step is tried again on the next migration.
         */
        public synchronized void migrate(final Context context, final int migrateToSSOVersion)
        {
            SharedPreferences store = getStore(context);
            // The stored version is 0 when nothing has been saved yet, so every task is due on
            // first run.
            if (getCurrentMAPVersion(store) < migrateToSSOVersion)
            {
                if (mMigrationOptions.doMigrate(context))
                {
                    doMigration();
                }

                // This is written even when doMigrate returned false, so a step skipped on this
                // app is never tried again here.
                setCurrentMAPVersion(store, migrateToSSOVersion);
            }
        }
    }

    /**
     * Ties a manifest component to the check of whether it is needed on a platform.
     */
    private static abstract class PlatformToComponentMappings
    {
        private final Class<?> mComponentClass;

        protected PlatformToComponentMappings(final Class<?> componentClass)
        {
            mComponentClass = componentClass;
        }

        public Class<?> getComponentClass()
        {
            return mComponentClass;
        }

        /**
         * @return true if the component should be enabled on the supplied platform, (false) to
         * disable if otherwise.
         */
        public abstract boolean isComponentValidOnThisPlatform(
                final PlatformWrapper platform);
    }

    /**
     * Components in this list are only ever disabled by the migration, and only when their own
     * platform check returns false.
     */
    private static final List<PlatformToComponentMappings>
        COMPONENTS_CONSIDERED_FOR_DISABLING = Arrays.asList(
            new PlatformToComponentMappings(DirtyDataSyncingService.class)
            {
                @Override
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return DirtyDataSyncingService.isValidOnThisPlatform(platform);
                }
            },
            new PlatformToComponentMappings(DatabaseCleaner.DatabaseCleaningService.class)
            {
                @Override
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return DatabaseCleaner.DatabaseCleaningService.isValidOnThisPlatform(platform);
                }
            },
            new PlatformToComponentMappings(SessionUserChangedToAccountForPackageChangedAdpater.class)
            {
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return SessionUserChangedToAccountForPackageChangedAdpater.isValidOnThisPlatform(platform);
                }
            }
        );

    /**
     * Components in this list are only ever enabled by the migration, and only when their platform
     * check returns true. Invalid ones are left in whatever state they are in.
     */
    private static final List<PlatformToComponentMappings>
        COMPONENTS_CONSIDERED_FOR_ENABLING = Arrays.asList(
            new PlatformToComponentMappings(LambortishClock.ChangeTimestampsBroadcastReceiver.class)
            {
                @Override
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return LambortishClock.ChangeTimestampsBroadcastReceiver.isValidOnThisPlatform(platform);
                }
            }
        );

    /**
     * Only the first caller's context is used. Contexts passed on later calls are ignored.
     */
    public static synchronized SSOMigration getInstance(final Context context)
    {
        if(sSSOMigrator == null)
        {
            sSSOMigrator = new SSOMigration(context);
        }

        return sSSOMigrator;
    }

    private SSOMigration(Context context)
    {
        mContext = ServiceWrappingContext.create(context);
        // The platform wrapper that the component checks in the fourth task are evaluated against.
        mPlatform = (PlatformWrapper) mContext.getSystemService("sso_platform");

        /**
         * 1. Migrate DCP data to SSO
         * 2. Fetch COR/PFM for the current primary account
         * 3. Create and setup the data storage
         * 4. Enable needed and disable unneeded manifest components
         */
        mMigrationTasks = new MigrationTask[]{
                new MigrationTask(MigrationOptions.CentralAppOnly) {
                    @Override
                    protected void doMigration() {
                        MAPLog.i(TAG, "Starting DCP to SSO data migration");

                        // An explicit component makes the intent target the migrator service
                        // inside the com.amazon.dcp package.
                        final Intent intent = new Intent("com.amazon.dcp.action.SSO_DATA_MIGRATION");
                        intent.setComponent(new ComponentName("com.amazon.dcp", "com.amazon.dcp.framework.SSODataMigratorService"));
                        // run is called directly, so the worker's work starts on the migrating
                        // thread with start ID 1.
                        new SSOMigration.MigrationService(mContext, intent, 1).run();

                        MAPLog.i(TAG, "Finished DCP to SSO data migration");
                    }
                },
                new MigrationTask(MigrationOptions.CentralAppOnly) {
                    @Override
                    protected void doMigration() {
                        MAPLog.i(TAG, "Starting to fetch COR/PFM for the current primary account on upgrade");
                        try {
                            final String primaryCustomerId =
                                    ((AmazonAccountManager) mContext.getSystemService("dcp_amazon_account_man"))
                                            .getDevicePrimaryAmazonAccount();
                            // With no primary account the step ends early. The finally block still
                            // logs completion, and migrate still records version 2.
                            if (primaryCustomerId == null) {
                                return;
                            }
                            CorPfmLogic.getInstance(mContext).fetchCorPfmIfNotSet(primaryCustomerId);
                        } finally {
                            MAPLog.i(TAG, "Finished fetching COR/PFM for the current primary account on upgrade");
                        }
                    }
                },
                new MigrationTask(MigrationOptions.DistributedApp) {
                    @Override
                    protected void doMigration() {
                        // The storage is initialized and then set up, in that order. The task is
                        // gated by DistributedApp, so it runs only when the device lacks the
                        // CentralAPK attribute.
                        final DataStorage dataStorage = ((DataStorageFactory) mContext.getSystemService("dcp_data_storage_factory")).getDataStorage();
                        dataStorage.initialize();
                        dataStorage.setup();
                    }
                },
                new MigrationTask(MigrationOptions.AllMAPR5Apps) {
                    @Override
                    protected void doMigration() {
                        MAPLog.i(TAG, "Starting to enable manifest components required for this platform");
                        // Enabling comes before disabling, but the two lists share no class, so
                        // the order does not change the final states.
                        for (final PlatformToComponentMappings curEntry : COMPONENTS_CONSIDERED_FOR_ENABLING) {
                            if (curEntry.isComponentValidOnThisPlatform(mPlatform)) {
                                MAPLog.i(TAG, "Enable Component Class %s since it is needed on this platform", curEntry.getComponentClass().getSimpleName());
                                commonSettingCompomentInManifest(curEntry.getComponentClass(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                            }
                        }
                        MAPLog.i(TAG, "Finished enabling manifest components required on this platform");

                        MAPLog.i(TAG, "Starting to disable unneeded manifest components");
                        for (final PlatformToComponentMappings curEntry : COMPONENTS_CONSIDERED_FOR_DISABLING) {
                            if (!curEntry.isComponentValidOnThisPlatform(mPlatform)) {
                                MAPLog.i(TAG, "Disabling Component Class %s since it is not needed on this platform", curEntry.getComponentClass().getSimpleName());
                                commonSettingCompomentInManifest(curEntry.getComponentClass(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                            }
                        }
                        MAPLog.i(TAG, "Finished to disable unneeded manifest components");
                    }
                }
        };
    }

    private static enum MigrationOptions
    {
        CentralAppOnly,
        DistributedApp,
        AllMAPR5Apps;

        public boolean doMigrate(final Context context)
        {
            // AllMAPR5Apps is always true. CentralAppOnly is true only when the device has the
            // CentralAPK attribute and this code is running inside the central APK. DistributedApp
            // is true only when the device lacks that attribute. So on a device with the
            // attribute, an app other than the central APK runs only the manifest-component task.
            return ((this == AllMAPR5Apps ) || ((CentralAppOnly == this)     && Platform.hasDeviceAttribute(context, DeviceAttribute.CentralAPK) && CentralApkUtils.isRunningInCentralAPK(context)))
                    || ((DistributedApp == this) && (!Platform.hasDeviceAttribute(context, DeviceAttribute.CentralAPK)));
        }
    }

    public void migrateToCurrent()
    {
        migrateToVersion(CURRENT_SSO_VERSION);
    }

    /**
     * This API to permit code paths to migrate to a specific version to support testing scenarios.
     * @param versionToMigrate the SSO version to migrate to
     */
    public void migrateToVersion(final int versionToMigrate)
    {
        // Under unit tests nothing runs and no version is written.
        if(UnitTestUtils.isRunningInUnitTest())
        {
            MAPLog.e(TAG, "Not migrating because we are running unit tests");
        }
        else
        {
            // The tasks do blocking work such as synchronous preference commits and service work,
            // so a main-thread call is refused outright.
            if (ThreadUtils.isRunningOnMainThread())
            {
                throw new IllegalStateException("Cannot do migration on the main thread!");
            }

            // Example: a target of 2 runs the tasks at indices 0 and 1 for versions 1 and 2. A
            // target of 9 stops after index 3 because of the array length. A target of 0 or below
            // runs nothing.
            int curMigrateToVer = 1;
            while (   (curMigrateToVer <= mMigrationTasks.length)
                    && (versionToMigrate >= curMigrateToVer))
            {
                mMigrationTasks[curMigrateToVer - 1].migrate(mContext, curMigrateToVer);
                ++curMigrateToVer;
            }
        }
    }

    /**
     * Copies a shared preferences file handed over from DCP into this app's shared_prefs
     * directory.
     */
    private void copySharedPrefsFromDcp(final ParcelFileDescriptor fileDescriptor,
            final String sharedPrefsName)
    {
        // Declared outside the try so the finally block can close whatever was opened.
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try
        {
            // A null descriptor means DCP handed over no file for this name. The early return
            // still passes through the finally block.
            if (fileDescriptor == null)
            {
                MAPLog.i(TAG, String.format("No Shared pref fiel %s was migrated from dcp", sharedPrefsName));
                return;
            }

            inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());

            // The copy lands at dataDir/shared_prefs/<name>.xml, the file Android reads for
            // getSharedPreferences with that name.
            final String dataDir = mContext.getApplicationInfo().dataDir;
            final File file = new File(dataDir, String.format("shared_prefs/%s.xml", sharedPrefsName));
            final File parentDir = file.getParentFile();
            // A failure to create the directory is only logged. Opening the output stream then
            // fails with FileNotFoundException, which the first catch reports.
            if (!parentDir.exists() && !parentDir.mkdirs())
            {
                MAPLog.e(TAG, "Could not construct path for shared prefs file " + sharedPrefsName);
            }
            outputStream = new FileOutputStream(file);

            // The file is copied in 1024-byte chunks until read returns -1. Only the bytes
            // actually read are written, so a short final chunk is not padded.
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, read);
            }
        }
        catch (FileNotFoundException e)
        {
            MAPLog.e(TAG, String.format("Transfering data failed because file %s was not found", sharedPrefsName), e);
        }
        catch (IOException e)
        {
            MAPLog.e(TAG, String.format("Transfering data failed because there was an IOException while transfering %s", sharedPrefsName), e);
        }
        finally
        {
            // Both streams and the descriptor are closed on every path, including the
            // null-descriptor return and the exceptions.
            StreamUtils.closeStream(outputStream);
            StreamUtils.closeStream(inputStream);
            StreamUtils.closeParcelFileDescriptor(fileDescriptor);
        }
    }

    /**
     * Set the component enabled setting in manifest
     */
    private void commonSettingCompomentInManifest(final Class<?> componentClassToModifySettings,
                                                  final int setting)
    {
        final PackageManager packageManager = mContext.getPackageManager();
        // The ComponentName pairs this app's package with the class, so only components of this
        // app are changed.
        final ComponentName componentName =
                new ComponentName(mContext, componentClassToModifySettings);
        /*
         * flag is PackageManager.DONT_KILL_APP to disable the component without
         * killing the applications process.
         */
        packageManager.setComponentEnabledSetting(componentName, setting,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Lets other code read the stored migration version, which is 0 before any task has recorded
     * one.
     */
    public static int getMAPVersion(Context applicationContext)
    {
        return getCurrentMAPVersion(getStore(applicationContext));
    }

    private static int getCurrentMAPVersion(final SharedPreferences store)
    {
        return store.getInt("SSOVersion", 0);
    }

    static void setCurrentMAPVersion(final SharedPreferences store, final int version) {
        // commit writes synchronously, so the version is on disk before the next task checks it.
        store.edit().putInt("SSOVersion", version).commit();
    }

    static SharedPreferences getStore(final Context context)
    {
        // Private preferences file shared by getMAPVersion and every task, holding the
        // "SSOVersion" key.
        return context.getSharedPreferences("SSOInfo.config", Context.MODE_PRIVATE);
    }

    /**
     * Starts the SSO data migration service in the DCP package.
     */
    private static class MigrationService extends BroadcastReceiverChainableSuicidalWorker
    {
        /**
         * Shadows the outer TAG, so this worker logs under the nested class's simple name.
         */
        private static final String TAG = MigrationService.class.getSimpleName();

        public MigrationService(final Context context,
                final Intent startIntent,
                final int startID)
        {
            super(context, startIntent, startID);
        }

        @Override
        protected String getSuicidialWorkerTAG()
        {
            return TAG;
        }

        @Override
        protected String getIntentAction()
        {
            // Action string handed to the worker base class, named as the broadcast that marks
            // migration completion.
            return "com.amazon.dcp.sso.MigrationCompletedBroadcast";
        }
    }
}
