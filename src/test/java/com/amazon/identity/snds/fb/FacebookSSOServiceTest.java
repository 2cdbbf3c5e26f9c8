package com.amazon.identity.snds.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class FacebookSSOServiceTest {
    private static final String ID = "amzn1.account.fb";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private IBinder mBinder;

    @Before
    public void setUp() {
        FacebookStandInService.reset();
        new AmazonAccountManager(mApp).addAccount(ID, "fb-user", null, false);
        mBinder = Robolectric.buildService(FacebookStandInService.class).create().get().onBind(new Intent());
    }

    @Test
    public void withoutDeviceTokenCallsFailWithError190() throws Exception {
        assertFalse(FacebookSSOCalls.hasDeviceTokenCall().makeCall(mBinder));
        // Without a token, authorizeAmazonApp answers with error_code 190 in its reply Bundle, and
        // none of these calls sends anything to Facebook.
        assertEquals(190, transact("authorizeAmazonApp", new Bundle()).getInt("error_code"));
        assertFalse(FacebookSSOCalls.isDeviceTokenValidCall(true).makeCall(mBinder));
        assertTrue(FacebookStandInService.REQUESTS.isEmpty());
    }

    @Test
    public void setDeviceTokenThenHasItAndDescribesPermissions() throws Exception {
        setDeviceToken("device-token");
        assertTrue(FacebookSSOCalls.hasDeviceTokenCall().makeCall(mBinder));
        // The description lists the permissions, the privacy value and the Facebook locale.
        assertEquals("use email, user_likes and share with ALL_FRIENDS (" + FacebookLocale.get(mApp) + ")",
                FacebookSSOCalls.describePermissionsCall(List.of("email", "user_likes"), "ALL_FRIENDS", mApp)
                        .makeCall(mBinder));
    }

    @Test
    public void authorizeAmazonAppPostsTheGrantAndInvalidatesThePermissionsCache() throws Exception {
        setDeviceToken("device-token");
        assertTrue(FacebookSSOCalls.grantPermissionsCall(List.of("email", "user_likes")).makeCall(mBinder));
        // The grant is a single request carrying the token and the permissions joined by a comma,
        // which is encoded as %2C.
        assertEquals(List.of("/method/auth.grantextendedpermission?format=json&access_token=device-token"
                + "&perm=email%2Cuser_likes"), FacebookStandInService.REQUESTS);
        // After a grant, a service is started with the cache invalidation action and the account's
        // directed id.
        assertTrue(shadowOf(mApp).getAllStartedServices().stream().anyMatch(i -> ID.equals(
                i.getStringExtra("SNDS.account.directedID"))
                && "com.amazon.dcp.snds.action.SNDS.invalidate.cache".equals(i.getAction())));
    }

    @Test
    public void isDeviceTokenValidRevalidatesWhenOlderThan15MinutesOrForced() throws Exception {
        setDeviceToken("device-token");
        // Trace: unforced with a fresh token gives true and sends no request; forced sends a
        // request and gives false; the grant is the second request; forced again gives true as the
        // third.
        assertTrue(FacebookSSOCalls.isDeviceTokenValidCall(false).makeCall(mBinder));
        assertTrue(FacebookStandInService.REQUESTS.isEmpty());
        assertFalse(FacebookSSOCalls.isDeviceTokenValidCall(true).makeCall(mBinder));
        assertTrue(FacebookSSOCalls.grantPermissionsCall(List.of("email")).makeCall(mBinder));
        assertTrue(FacebookSSOCalls.isDeviceTokenValidCall(true).makeCall(mBinder));
        assertEquals(3, FacebookStandInService.REQUESTS.size());

        FacebookStandInService.revoke("device-token");
        // Storing the token as saved 960000 ms (16 minutes) ago puts it past 15 minutes, so even
        // the unforced check sends a fourth request and sees the revoked token.
        DataStorageFactoryImpl.getInstance(mApp).getDataStorage().setUserData(ID,
                "com.amazon.dcp.snds.fb.device_token.stored_at", Long.toString(System.currentTimeMillis() - 960000));
        assertFalse(FacebookSSOCalls.isDeviceTokenValidCall(false).makeCall(mBinder));
        assertEquals(4, FacebookStandInService.REQUESTS.size());
    }

    /** Facebook out of reach: no connection opens. */
    public static class OfflineService extends FacebookSSOService {
        /**
         * Overrides the package-private openConnection, so every Facebook request from this
         * service fails with ConnectException before a connection exists.
         */
        @Override
        HttpsURLConnection openConnection(final String urlStr) throws IOException {
            throw new ConnectException("offline");
        }
    }

    @Test
    public void aTokenCheckThatCannotReachFacebookKeepsTheStoredTokensAnswer() throws Exception {
        setDeviceToken("device-token");
        final IBinder offline = Robolectric.buildService(OfflineService.class).create().get().onBind(new Intent());
        // With Facebook out of reach, even a forced check answers true for the stored token rather
        // than false.
        assertTrue(FacebookSSOCalls.isDeviceTokenValidCall(true).makeCall(offline));
    }

    @Test
    public void anotherAppIdOrAnUnsignedCallerIsRefused() throws Exception {
        setDeviceToken("device-token");
        final Bundle args = new Bundle();
        // app_id 42 is not accepted, so authorizeProxiedApp throws SecurityException across the
        // binder.
        args.putLong("app_id", 42L);
        assertThrows(SecurityException.class, () -> transact("authorizeProxiedApp", args));

        final PackageInfo unsigned = new PackageInfo();
        unsigned.packageName = "com.example.unsigned";
        // A package whose only signature is cafe is mapped to uid 4242 and made the calling uid,
        // so getFBAccessToken comes from a caller with a foreign signature.
        unsigned.signatures = new Signature[] {new Signature("cafe")};
        shadowOf(mApp.getPackageManager()).installPackage(unsigned);
        shadowOf(mApp.getPackageManager()).setPackagesForUid(4242, unsigned.packageName);
        ShadowBinder.setCallingUid(4242);
        assertThrows(SecurityException.class, () -> transact("getFBAccessToken", args));
        assertTrue(FacebookStandInService.REQUESTS.isEmpty());
    }

    private void setDeviceToken(final String token) throws Exception {
        final Bundle args = new Bundle();
        args.putString("device_token", token);
        transact("setDeviceToken", args);
    }

    private Bundle transact(final String method, final Bundle args) throws Exception {
        // method_name chooses the service method; args is changed in place, so a reused Bundle
        // keeps its earlier entries.
        args.putString("method_name", method);
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.amazon.FacebookSSOService");
        data.writeBundle(args);
        mBinder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // readException rethrows an exception the service wrote into the reply, which is how
        // SecurityException reaches assertThrows.
        reply.readException();
        return reply.readBundle();
    }
}
