/*
 * A read-only content provider that looks up one key in the device data store and returns a single
 * cursor row holding that key's value and persistence flag. query rejects null or oversized column
 * lists, checks the caller's signature or permission, asks DeviceDataLogic for the key, and hands
 * the result to populateCursor. A DeviceDataStoreException is turned into an error cursor whose
 * "exception" column carries the serialized exception. setContext must run before query, which
 * onCreate ensures, because it sets both the context and the logic instance. Delete, getType,
 * insert and update all throw UnsupportedOperationException.
 */
package com.amazon.dcp.sso;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.amazon.identity.auth.device.DeviceDataCommunication;
import com.amazon.identity.auth.device.DeviceDataInfo;
import com.amazon.identity.auth.device.DeviceDataLogic;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.utils.DBHelpers;
import com.amazon.identity.auth.device.utils.DebugHelpers;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ParcelUtils;
import com.amazon.identity.auth.device.utils.SecurityHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns the value of keys stored in device data store.
 */
public class DeviceDataProvider extends ContentProvider {
    private static final String TAG = DeviceDataProvider.class.getName();
    private Context mContext;
    private DeviceDataLogic mDeviceDataLogic;

    @Override
    public boolean onCreate() {
        // Routing through setContext binds the DeviceDataLogic instance to the provider's context
        // before any query can use it.
        setContext(getContext());
        return true;
    }

    /**
     * Public so a context can also be supplied directly. query needs both fields to be non-null,
     * so this must run before any query.
     */
    public void setContext(final Context context) {
        mContext = context;
        mDeviceDataLogic = DeviceDataLogic.getInstance(mContext);
    }

    @Override
    public Cursor query(final Uri uri, final String[] columns, final String key,
            final String[] selectionArgs, final String sortOrder) {

        // A null column list gives the caller a null cursor, not an empty one.
        if (null == columns) {
            MAPLog.e(TAG, "Got null columns, returning null cursor");
            return null;
        }

        // Lists of 10000 or more columns are refused with null, while 9999 columns still go
        // through. Both early returns happen before the caller check.
        if (columns.length >= 10000) {
            MAPLog.e(TAG, String.format("The number of columns %d is too large to be handled. " +
                    "Issue tracked in SSO-160.", columns.length));
            return null;
        }

        SecurityHelpers.checkCallerSignatureOrPermission(mContext,
                "com.amazon.dcp.sso.permission.MANAGE_DEVICE_AND_USER_DATA");

        DebugHelpers.printCallingPackage(mContext, "DeviceDataProvider", key);
        // The cursor takes the caller's column names in their given order, and populateCursor
        // fills its row in that same order.
        final MatrixCursor cursor = new MatrixCursor(columns);
        try {
            // The selection string is used as the data store key itself, not as an SQL clause. The
            // uri, selectionArgs and sortOrder are not used.
            final DeviceDataInfo dataInfo = mDeviceDataLogic.getValue(key);
            return populateCursor(cursor, columns, dataInfo);
        } catch (final DeviceDataStoreException e) {
            MAPLog.e(TAG, String.format("Returning error for device data store key %s", key));
            return createErrorCursor(e);
        }
    }

    /**
     * Given a set of columns, populate the cursor with the values of the data info.
     */
    public Cursor populateCursor(final MatrixCursor cursor, final String[] columns, final DeviceDataInfo dataInfo) {
        // A null info returns the cursor with its columns but no rows, so a missing key reads as
        // empty, not as an error.
        if (null == dataInfo) {
            return cursor;
        }

        // Adds columns to cursor object. Only handles "value" and "isPersistent" columns.
        final String[] columnValues = new String[columns.length];
        // Given columns {"isPersistent", "value", "foo"}, the row is {"true" or "false", the
        // stored value, null}. An unsupported column stays null in the row and only logs a
        // warning.
        for (int i = 0; i < columns.length; ++i) {
            final String curColumn = columns[i];
            if ("value".equals(curColumn)) {
                columnValues[i] = dataInfo.value;
            } else if ("isPersistent".equals(curColumn)) {
                columnValues[i] = Boolean.toString(dataInfo.isPersistent);
            } else {
                MAPLog.w(TAG, String.format("Column %s not supported", curColumn));
            }
        }

        cursor.addRow(columnValues);
        return cursor;
    }

    /**
     * Creates a cursor that represents the given error.
     */
    public Cursor createErrorCursor(final DeviceDataStoreException deviceDataStoreException) {
        // The error cursor uses the fixed ERROR_COLUMNS, not the columns the caller asked for, and
        // only the "exception" entry is set.
        final Map<String, String> columnToValues = new HashMap<String, String>();
        columnToValues.put("exception",
                ParcelUtils.serialize(deviceDataStoreException));
        return DBHelpers.populateCursor(DeviceDataCommunication.ERROR_COLUMNS, columnToValues);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("delete not supoprted in DeviceDataProvider");
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException("getType not supoprted in DeviceDataProvider");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("insert not supoprted in DeviceDataProvider");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException("update not supoprted in DeviceDataProvider");
    }

}
