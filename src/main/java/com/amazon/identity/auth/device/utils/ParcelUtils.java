/*
 * Encodes Bundles and Serializable objects as single-line Base64 text, and decodes Bundles back.
 * The Bundle pair goes through Parcel marshalling, and serialize goes through Java object
 * serialization.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Text forms of values that travel through cursors and selections.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /**
     * Base64 of the marshalled Parcel; null gives null.
     */
    public static String bundleToString(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Parcels come from a pool, and the finally block recycles this one even when writing
        // throws.
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            // NO_WRAP omits line breaks, so the text stays on one line.
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The reverse of {@link #bundleToString(Bundle)}; null gives null.
     */
    public static Bundle stringToBundle(final String string) {
        if (string == null) {
            return null;
        }
        // Text that is not valid Base64 makes decode throw IllegalArgumentException.
        final byte[] bytes = Base64.decode(string, Base64.NO_WRAP);
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data; without rewinding to 0,
            // readBundle would start past it.
            parcel.setDataPosition(0);
            // This class's loader resolves Parcelable or Serializable values held in the bundle.
            return parcel.readBundle(ParcelUtils.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Base64 of the object's Java serialization.
     */
    public static String serialize(final Serializable object) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffer into bytes before toByteArray reads them.
            out.close();
        } catch (final IOException e) {
            // A failure becomes an unchecked IllegalArgumentException; a field that cannot be
            // serialized gives NotSerializableException, which is an IOException.
            throw new IllegalArgumentException("Could not serialize " + object, e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
