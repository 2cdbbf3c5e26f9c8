/*
 * Queries CustomerAttributeProvider with a JSON command passed as the selection, for the
 * registered account "alice" on a local SignInServer. The reply is a Bundle serialized into the
 * single "bundle_value" column and decoded with ParcelUtils. getAttribute answers from storage
 * unless ForceRefresh is given. setAttribute sends the value to the server and stores it.
 * peekAttribute reads storage only. The server's per-path request counts show which commands
 * reached the network.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.ParcelUtils;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class CustomerAttributeProviderTest {
    private static final Uri URI = Uri.parse("content://com.amazon.dcp.sso.CustomerAttributeProvider");
    private static final String DEVICE_NAME = "com.amazon.dcp.sso.property.devicename";
    private static final String COR = "com.amazon.dcp.sso.property.account.cor";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private SignInServer mServer;
    private String mDirectedId;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mContext);
        mDirectedId = TestSupport.addRegisteredAccount(mContext, "alice");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void getAttributeAnswersFromStorageAndFromTheServerWhenForced() throws Exception {
        final DataStorage storage = DataStorageFactoryImpl.getInstance(mContext).getDataStorage();
        // Seeding a local value lets the first query prove it was answered from storage.
        storage.setUserData(mDirectedId, DEVICE_NAME, "old name");

        assertEquals("old name", query(command("getAttribute", DEVICE_NAME).put("getOptions", new JSONArray()))
                .getString("value_key"));
        assertEquals(0, mServer.requestCount("/customer/attribute/get"));

        // ForceRefresh skips the stored value, returns the server's, and writes it back to
        // storage.
        final Bundle refreshed = query(command("getAttribute", DEVICE_NAME)
                .put("getOptions", new JSONArray().put("ForceRefresh")));
        assertEquals("alice's device", refreshed.getString("value_key"));
        assertEquals("alice's device", storage.getUserData(mDirectedId, DEVICE_NAME));
    }

    @Test
    public void setAttributeStoresWhatPeekAttributeReturns() throws Exception {
        final JSONObject set = command("setAttribute", COR);
        final Bundle value = new Bundle();
        value.putString(COR, "DE");
        // bundleInfo carries the new value as a ParcelUtils-serialized Bundle keyed by the
        // attribute name itself.
        set.put("bundleInfo", ParcelUtils.bundleToString(value));
        assertEquals("DE", query(set).getString("value_key"));
        assertEquals(1, mServer.requestCount("/customer/attribute/set"));

        // A peek right after the set returns the stored value without a /customer/attribute/get
        // request.
        assertEquals("DE", query(command("peekAttribute", COR)).getString("value_key"));
        assertEquals(0, mServer.requestCount("/customer/attribute/get"));
    }

    @Test
    public void badCommandsGiveErrorCodeOne() throws Exception {
        // Unparseable JSON and an unknown command both come back as a bundle with errorCode 1
        // rather than an exception.
        assertEquals(1, queryRaw("not json").getInt("errorCode"));
        assertEquals(1, query(command("dropAttribute", COR)).getInt("errorCode"));
    }

    @Test
    public void callersWithoutPermissionOrSignatureAreRefused() throws Exception {
        // A calling uid with no package or permission makes the query itself throw
        // SecurityException.
        ShadowBinder.setCallingUid(20001);
        try {
            query(command("peekAttribute", COR));
            fail();
        } catch (final SecurityException expected) {
        }
    }

    /**
     * Every command names the account by directedId. Callers add command-specific fields such as
     * getOptions or bundleInfo.
     */
    private JSONObject command(final String command, final String key) throws Exception {
        return new JSONObject().put("command", command).put("key", key).put("directedId", mDirectedId);
    }

    private Bundle query(final JSONObject command) {
        return queryRaw(command.toString());
    }

    /**
     * Expects at least one row and reads only the first. The cursor is closed by
     * try-with-resources even when decoding fails.
     */
    private Bundle queryRaw(final String selection) {
        try (Cursor cursor = mContext.getContentResolver().query(URI, new String[] {"bundle_value"}, selection, null, null)) {
            cursor.moveToFirst();
            return ParcelUtils.stringToBundle(cursor.getString(0));
        }
    }
}
