/*
 * Tests the account property service through its AIDL binder, with the stub server behind it and
 * alice registered in setUp. Response records whichever callback fires. rename and errorOf drive
 * setProperty and return the result or the error code, and lastPropertyChange returns the newest
 * property-changed broadcast. The tests cover renames through the server for two accounts, names
 * already taken, refused requests, a missing account, and the broadcasts that follow an email
 * change or an account change.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonAccountPropertyServiceTest {
    private static final String DEVICE_NAME = "com.amazon.dcp.sso.property.devicename";
    private static final String DEVICE_EMAIL = "com.amazon.dcp.sso.property.deviceemail";
    private static final String PROPERTY_CHANGED =
            "com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private SignInServer mServer;
    private String mAlice;
    private IAmazonAccountProperty mProperty;

    /**
     * Keeps the last result or error. The fields are volatile because the test polls them while
     * the callback may come from another thread.
     */
    private static final class Response extends IAmazonAccountPropertyResponse.Stub {
        volatile Bundle mResult;
        volatile int mErrorCode;

        @Override
        public void onError(final int errorCode, final String errorMessage) {
            mErrorCode = errorCode;
        }

        @Override
        public void onResult(final Bundle result) {
            mResult = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mContext);
        // alice is the only account at first, so calls that name no account act on her
        // registration.
        mAlice = TestSupport.addRegisteredAccount(mContext, "alice");
        mProperty = IAmazonAccountProperty.Stub.asInterface(
                Robolectric.buildService(AmazonAccountPropertyService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void renamesTheDeviceThroughTheServer() throws Exception {
        assertEquals("Kitchen", rename("alice", "Kitchen").getString(DEVICE_NAME));
        assertEquals("Kitchen", mProperty.getDeviceName());

        final Response byName = new Response();
        // setDeviceName names no account. Two /device/rename requests in all show that both this
        // path and setProperty reach the server.
        mProperty.setDeviceName("Hall", byName);
        TestSupport.waitFor(() -> byName.mResult != null);
        assertEquals("Hall", mProperty.getDeviceName());
        assertEquals(2, mServer.requestCount("/device/rename"));
    }

    @Test
    public void renamingTheSecondaryAccountRenamesItsOwnRegistration() throws Exception {
        TestSupport.addRegisteredAccount(mContext, "bob");
        assertEquals("Garage Tablet", rename("bob", "Garage Tablet").getString(DEVICE_NAME));
        // bob now holds the name, so alice's rename comes back as a result bundle with
        // NAME_ALREADY_USED, not through onError.
        assertEquals("NAME_ALREADY_USED", rename("alice", "Garage Tablet").getString("errorMessage"));
        // bob renamed himself, so his old default name is free for alice.
        assertEquals("bob's device", rename("alice", "bob's device").getString(DEVICE_NAME));
    }

    @Test
    public void refusedNamesAndBadRequestsGiveErrors() throws Exception {
        // bob exists only on the server, yet his default name still counts as taken, and alice
        // keeps hers.
        mServer.register("bob");
        final Response taken = new Response();
        mProperty.setDeviceName("bob's device", taken);
        TestSupport.waitFor(() -> taken.mResult != null);
        assertEquals("NAME_ALREADY_USED", taken.mResult.getString("errorMessage"));
        assertEquals("alice's device", mProperty.getDeviceName());

        // The device-email key gives error 6, and a missing account name gives error 7.
        assertEquals(6, errorOf(mProperty, "com.amazon.account", "alice", DEVICE_EMAIL, "x"));
        assertEquals(7, errorOf(mProperty, "com.amazon.account", null, DEVICE_NAME, "x"));

        // With alice's account removed, setDeviceName reports error 8, read without waiting.
        new AmazonAccountManager(mContext).removeAccount(mAlice);
        final Response noAccount = new Response();
        mProperty.setDeviceName("Hall", noAccount);
        assertEquals(8, noAccount.mErrorCode);
    }

    @Test
    public void deviceEmailRoundTripsAndAccountChangesAnnounceTheVisibleUser() throws Exception {
        mProperty.setDeviceEmail("alice@example.com");
        assertEquals("alice@example.com", mProperty.getDeviceEmail());
        assertEquals("alice@example.com", lastPropertyChange().getStringExtra(DEVICE_EMAIL));

        // Clears the email broadcast, so the wait below sees only what the receiver sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // An empty intent is enough. The broadcast that follows must carry alice's device name and
        // the email set above.
        new AmazonAccountPropertyService.AccountChangedReceiver().onReceive(mContext, new Intent());
        TestSupport.waitFor(() -> lastPropertyChange() != null);
        assertEquals("alice's device", lastPropertyChange().getStringExtra(DEVICE_NAME));
        assertEquals("alice@example.com", lastPropertyChange().getStringExtra(DEVICE_EMAIL));
    }

    private Bundle rename(final String accountName, final String deviceName) throws Exception {
        final Response response = new Response();
        mProperty.setProperty(response, "com.amazon.account", accountName, DEVICE_NAME, deviceName);
        TestSupport.waitFor(() -> response.mResult != null);
        return response.mResult;
    }

    /**
     * Reads the error right after the call without waiting, so it only sees errors reported before
     * setProperty returns, and it asserts that no result came.
     */
    private static int errorOf(final IAmazonAccountProperty property, final String type, final String name,
            final String key, final String value) throws Exception {
        final Response response = new Response();
        property.setProperty(response, type, name, key, value);
        assertNull(response.mResult);
        return response.mErrorCode;
    }

    private Intent lastPropertyChange() {
        final List<Intent> changes = TestSupport.broadcasts(mContext, PROPERTY_CHANGED);
        return changes.isEmpty() ? null : changes.get(changes.size() - 1);
    }
}
