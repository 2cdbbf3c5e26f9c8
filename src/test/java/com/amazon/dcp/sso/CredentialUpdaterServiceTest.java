/*
 * Binds the ICredentialUpdater of CredentialUpdaterService and writes user data for an account
 * added straight through AmazonAccountManager, with no server. Device credential keys, the ADP
 * token and the private key, are stored encrypted so only DCPOnlyTokenEncryptor can read them
 * back. Other keys such as the device name are stored as given. Null arguments or an unknown
 * account name leave storage untouched, while an unknown directed ID throws SecurityException. The
 * last test shows that callers are admitted by package name as well as by signature.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.framework.DCPOnlyTokenEncryptor;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.imp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class CredentialUpdaterServiceTest {

    private static final String ADP_TOKEN = "com.amazon.dcp.sso.token.device.adptoken";
    private static final String PRIVATE_KEY = "com.amazon.dcp.sso.token.device.privatekey";
    private static final String DEVICE_NAME = "com.amazon.dcp.sso.property.devicename";
    /**
     * Directed ID given to the account named "alice" in setUp; the name-based overload resolves
     * back to it.
     */
    private static final String ALICE = "amzn1.account.A";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private DataStorage mStorage;
    private ICredentialUpdater mUpdater;

    @Before
    public void setUp() {
        new AmazonAccountManager(mContext).addAccount(ALICE, "alice", null, false);
        mStorage = DataStorageFactoryImpl.getInstance(mContext).getDataStorage();
        final CredentialUpdaterService service = Robolectric.buildService(CredentialUpdaterService.class).create().get();
        mUpdater = ICredentialUpdater.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void storesUserDataWithTheDeviceCredentialsEncrypted() throws Exception {
        // Both keys must come back through decryptToken, while the stored strings differ from the
        // plain values.
        mUpdater.updateCredentialsByDirectedId(ALICE, TestSupport.bundle(ADP_TOKEN, "adp-1", PRIVATE_KEY, "key-1"));
        // The name-based overload writes to the same directed ID and keeps non-credential keys
        // unencrypted.
        mUpdater.updateCredentials("com.amazon.account", "alice", TestSupport.bundle(DEVICE_NAME, "Alice's device"));

        final DCPOnlyTokenEncryptor encryptor = new DCPOnlyTokenEncryptor(mContext);
        final String storedToken = mStorage.getUserData(ALICE, ADP_TOKEN);
        assertNotEquals("adp-1", storedToken);
        assertEquals("adp-1", encryptor.decryptToken(storedToken));
        assertNotEquals("key-1", mStorage.getUserData(ALICE, PRIVATE_KEY));
        assertEquals("key-1", encryptor.decryptToken(mStorage.getUserData(ALICE, PRIVATE_KEY)));
        assertEquals("Alice's device", mStorage.getUserData(ALICE, DEVICE_NAME));
    }

    @Test
    public void missingArgumentsChangeNothingAndUnknownAccountsAreRefused() throws Exception {
        // A null directed ID, a null bundle and an unknown account name each return without
        // throwing and write nothing.
        mUpdater.updateCredentialsByDirectedId(null, TestSupport.bundle(DEVICE_NAME, "x"));
        mUpdater.updateCredentialsByDirectedId(ALICE, null);
        mUpdater.updateCredentials("com.amazon.account", "nobody", TestSupport.bundle(DEVICE_NAME, "x"));
        assertNull(mStorage.getUserData(ALICE, DEVICE_NAME));

        // An unknown directed ID, unlike an unknown name, is refused with SecurityException, and
        // nothing is stored for it.
        try {
            mUpdater.updateCredentialsByDirectedId("amzn1.account.unknown", TestSupport.bundle(DEVICE_NAME, "x"));
            fail();
        } catch (final SecurityException expected) {
        }
        assertNull(mStorage.getUserData("amzn1.account.unknown", DEVICE_NAME));
    }

    @Test
    public void onlyWhitelistedPackagesSignedLikeThisAppMayUpdate() throws Exception {
        // The app and both other packages share one three-byte signature, so only the package name
        // tells the two callers apart.
        final Signature signature = new Signature(new byte[] {1, 2, 3});
        final PackageManager packageManager = mContext.getPackageManager();
        shadowOf(packageManager).getInternalMutablePackageInfo(mContext.getPackageName()).signatures =
                new Signature[] {signature};
        installSignedPackage("com.example.other", signature);
        installSignedPackage("com.amazon.tcomm", signature);

        // A same-signed package outside the accepted set is refused.
        shadowOf(packageManager).setPackagesForUid(20001, "com.example.other");
        ShadowBinder.setCallingUid(20001);
        try {
            mUpdater.updateCredentialsByDirectedId(ALICE, TestSupport.bundle(DEVICE_NAME, "x"));
            fail();
        } catch (final SecurityException expected) {
        }

        // The second package, signed alike, is accepted and its write is stored.
        shadowOf(packageManager).setPackagesForUid(20002, "com.amazon.tcomm");
        ShadowBinder.setCallingUid(20002);
        mUpdater.updateCredentialsByDirectedId(ALICE, TestSupport.bundle(DEVICE_NAME, "y"));
        assertEquals("y", mStorage.getUserData(ALICE, DEVICE_NAME));
    }

    /**
     * Registers a package with the shadow PackageManager carrying the given signature as its only
     * one.
     */
    private void installSignedPackage(final String packageName, final Signature signature) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        shadowOf(mContext.getPackageManager()).installPackage(info);
    }
}
