/*
 * Exposes the generic IPC dispatcher through a content provider query. The request is a bundle
 * serialized into the selection string, naming a command class and its parameter bundle. query
 * runs the command synchronously on the receiver. It returns the response bundle, serialized
 * again, as the "bundle_value" entry of a cursor built for the requested columns. Insert, update,
 * delete and getType all throw UnsupportedOperationException. The context, receiver and trusted
 * package manager are created in onCreate and must exist before query runs.
 */
package com.amazon.identity.framework;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.identity.auth.device.framework.GenericIPCSender;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.TrustedPackageManager;
import com.amazon.identity.auth.device.utils.DBHelpers;
import com.amazon.identity.auth.device.utils.DebugHelpers;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ParcelUtils;
import com.amazon.identity.auth.device.utils.SecurityHelpers;

import java.util.HashMap;
import java.util.Map;

public class GenericIPCContentProvider
extends ContentProvider {
    private static final String TAG = GenericIPCContentProvider.class.getName();
    private ServiceWrappingContext mContext;
    private CentralGenericIPCReciever mGenericIpcReciever;
    private TrustedPackageManager mTrustedPackageManager;

    @Override
    public boolean onCreate() {
        this.mContext = ServiceWrappingContext.create(this.getContext());
        this.mGenericIpcReciever = new CentralGenericIPCReciever(this.mContext);
        this.mTrustedPackageManager = new TrustedPackageManager(this.mContext);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete not supoprted in GenericIPCContentProvider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType not supoprted in GenericIPCContentProvider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert not supoprted in GenericIPCContentProvider");
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;
        Bundle bundleResponse;
        // The caller check runs before any parsing of the selection string.
        SecurityHelpers.checkCaller(this.mTrustedPackageManager);
        Bundle bundleRequest = ParcelUtils.stringToBundle(selection);
        String commandClassName = bundleRequest.getString("command");
        // The parameters entry may be absent; a null bundle is then handed on to the command as
        // is.
        Bundle commandBundle = bundleRequest.getBundle("parameters");
        DebugHelpers.printCallingPackage(this.mContext, commandClassName, null);
        // A missing "command" key is answered with an IPC error bundle rather than an exception,
        // so the client still gets a cursor to read.
        if (commandClassName != null) {
            bundleResponse = this.mGenericIpcReciever.callIPC(commandClassName, commandBundle);
        } else {
            MAPLog.e(TAG, "Error parsing IPC request");
            bundleResponse = GenericIPCSender.getIpcErrorBundle("Error parsing IPC request");
        }
        if (bundleResponse == null) {
            MAPLog.e(TAG, "Got null columns, returning null cursor");
            result = null;
        } else {
            Map<String, String> values = new HashMap<>();
            // The response travels back as a string column, mirroring how the request arrived in
            // the selection argument.
            values.put("bundle_value", ParcelUtils.bundleToString(bundleResponse));
            result = DBHelpers.populateCursor(columns, values);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update not supoprted in GenericIPCContentProvider");
    }
}
