/*
 * Builds one-row cursors from a map of column values.
 */
package com.amazon.identity.auth.device.utils;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Map;

public final class DBHelpers {
    private DBHelpers() {
    }

    /**
     * A cursor of one row holding the map's value for each column. Null columns stand for all of
     * the map's keys.
     */
    public static Cursor populateCursor(final String[] columns, final Map<String, String> values) {
        // With null columns, the map's key iteration order sets the column order.
        final String[] names = columns != null ? columns : values.keySet().toArray(new String[0]);
        final MatrixCursor cursor = new MatrixCursor(names, 1);
        final Object[] row = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            // A column absent from the map gets a null cell; columns {"a","b"} with map {a=1} give
            // the row [1, null].
            row[i] = values.get(names[i]);
        }
        cursor.addRow(row);
        return cursor;
    }
}
