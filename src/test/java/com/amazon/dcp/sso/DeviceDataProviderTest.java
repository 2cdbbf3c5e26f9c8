/*
 * Queries DeviceDataProvider with a device-data key name passed as the selection. A known key
 * returns one row with its value and whether it is persistent, as strings. An unknown key returns
 * a single "exception" column holding a base64-encoded, Java-serialized DeviceDataStoreException
 * that the caller can rebuild and rethrow. A null projection returns no cursor at all.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataProviderTest {
    private static final Uri URI = Uri.parse("content://com.amazon.dcp.sso.DeviceDataProvider");
    private static final String[] COLUMNS = {"value", "isPersistent"};

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void knownKeyGivesOneRowWithValueAndPersistence() {
        // DeviceType is read from this Settings.Secure entry, so writing it first fixes the
        // expected value.
        Settings.Secure.putString(mContext.getContentResolver(), "com.amazon.identity.auth.device.type", "TESTTYPE");
        try (Cursor cursor = mContext.getContentResolver().query(URI, COLUMNS, "DeviceType", null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("TESTTYPE", cursor.getString(0));
            // Persistence comes back as the string "true", not as an integer column.
            assertEquals("true", cursor.getString(1));
        }
    }

    @Test
    public void unknownKeyGivesTheSerializedException() throws Exception {
        try (Cursor cursor = mContext.getContentResolver().query(URI, COLUMNS, "NoSuchKey", null, null)) {
            assertEquals("exception", cursor.getColumnName(0));
            cursor.moveToFirst();
            // NO_WRAP matches an encoding without line breaks. The decoded bytes are a serialized
            // exception whose message names the missing key.
            final byte[] bytes = Base64.decode(cursor.getString(0), Base64.NO_WRAP);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                final Object exception = in.readObject();
                assertTrue(exception instanceof DeviceDataStoreException);
                assertTrue(((Exception) exception).getMessage().contains("NoSuchKey"));
            }
        }
    }

    @Test
    public void nullColumnsGiveNull() {
        // Without a projection the provider returns null rather than an empty cursor.
        assertNull(mContext.getContentResolver().query(URI, null, "DeviceType", null, null));
    }
}
