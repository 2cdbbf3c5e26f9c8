/*
 * Every method gets its database from one SQLiteOpenHelper, which creates the schema on first
 * open. Reads collect a single column into a set and take one element; writes upsert by primary
 * key. Null ids or keys make reads return null and writes do nothing, and writing a null value
 * deletes the row, since value columns are NOT NULL. Removing an account clears its rows in all
 * three tables in one transaction.
 */
package com.amazon.identity.auth.device.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The data storage of this device, kept in a local SQLite database: one table of accounts and two
 * of key/value pairs (user data and tokens) per directed id. Every value goes in as a parameter.
 */
public class CentralLocalDataStorage extends DataStorage {

    private static final String DATABASE_NAME = "map_data_storage.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on existing
     * databases, and that method changes nothing.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_ACCOUNTS = "accounts";
    private static final String TABLE_USER_DATA = "userdata";
    private static final String TABLE_TOKENS = "tokens";

    private static final String COLUMN_DIRECTED_ID = "directed_id";
    private static final String COLUMN_DISPLAY_NAME = "display_name";
    private static final String COLUMN_KEY = "data_key";
    private static final String COLUMN_VALUE = "value";

    /**
     * Values are bound through ? placeholders and never spliced into the SQL text.
     */
    private static final String WHERE_DIRECTED_ID = COLUMN_DIRECTED_ID + " = ?";
    private static final String WHERE_DIRECTED_ID_AND_KEY = COLUMN_DIRECTED_ID + " = ? AND " + COLUMN_KEY + " = ?";

    private final SQLiteOpenHelper mOpenHelper;

    CentralLocalDataStorage(final Context context) {
        mOpenHelper = new DatabaseHelper(context);
    }

    @Override
    public void initialize() {
        // Opening the writable database once runs onCreate on a fresh database, so later calls
        // find the tables.
        mOpenHelper.getWritableDatabase();
    }

    @Override
    public void setup() {
        // The tables are created when the database is first opened, so there is nothing left to set up.
    }

    @Override
    public Set<String> getAccounts() {
        return queryColumn(TABLE_ACCOUNTS, COLUMN_DIRECTED_ID, null, null);
    }

    @Override
    public Set<String> getAccountNames() {
        // Display names are not unique in the schema, so accounts that share one appear once in
        // this set.
        return queryColumn(TABLE_ACCOUNTS, COLUMN_DISPLAY_NAME, null, null);
    }

    @Override
    public String getDisplayName(final String directedId) {
        if (directedId == null) {
            return null;
        }
        return first(queryColumn(TABLE_ACCOUNTS, COLUMN_DISPLAY_NAME, WHERE_DIRECTED_ID, new String[] {directedId}));
    }

    @Override
    public String getDirectedId(final String displayName) {
        if (displayName == null) {
            return null;
        }
        // If several accounts share the display name, the set's iteration order decides which id
        // comes back.
        return first(queryColumn(TABLE_ACCOUNTS, COLUMN_DIRECTED_ID, COLUMN_DISPLAY_NAME + " = ?",
                new String[] {displayName}));
    }

    @Override
    public void addAccount(final String directedId, final String displayName) {
        // An account missing either field is dropped without any signal.
        if (directedId == null || displayName == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DIRECTED_ID, directedId);
        values.put(COLUMN_DISPLAY_NAME, displayName);
        // CONFLICT_REPLACE replaces the row of an existing directed id, so adding an account again
        // renames it.
        mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE_ACCOUNTS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void removeAccount(final String directedId) {
        if (directedId == null) {
            return;
        }
        final String[] args = new String[] {directedId};
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The transaction removes the account, its user data and its tokens together, or none of
        // them.
        db.beginTransaction();
        try {
            db.delete(TABLE_ACCOUNTS, WHERE_DIRECTED_ID, args);
            db.delete(TABLE_USER_DATA, WHERE_DIRECTED_ID, args);
            db.delete(TABLE_TOKENS, WHERE_DIRECTED_ID, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getUserData(final String directedId, final String key) {
        return getValue(TABLE_USER_DATA, directedId, key);
    }

    @Override
    public void setUserData(final String directedId, final String key, final String value) {
        setValue(TABLE_USER_DATA, directedId, key, value);
    }

    @Override
    public String getToken(final String directedId, final String key) {
        return getValue(TABLE_TOKENS, directedId, key);
    }

    @Override
    public void setToken(final String directedId, final String key, final String value) {
        setValue(TABLE_TOKENS, directedId, key, value);
    }

    /**
     * An expired token is gone: the next read finds nothing and the owner fetches a new one.
     */
    @Override
    public void expireToken(final String directedId, final String key) {
        // Passing a null value makes setValue delete the row.
        setValue(TABLE_TOKENS, directedId, key, null);
    }

    /**
     * Expires every token of the account that holds the given value, whatever its key.
     */
    public void expireTokenValue(final String directedId, final String value) {
        if (directedId == null || value == null) {
            return;
        }
        // Removes every token row of the account whose value equals the given one; for example,
        // two keys holding the same string both disappear.
        mOpenHelper.getWritableDatabase().delete(TABLE_TOKENS, WHERE_DIRECTED_ID + " AND " + COLUMN_VALUE + " = ?",
                new String[] {directedId, value});
    }

    private String getValue(final String table, final String directedId, final String key) {
        if (directedId == null || key == null) {
            return null;
        }
        return first(queryColumn(table, COLUMN_VALUE, WHERE_DIRECTED_ID_AND_KEY, new String[] {directedId, key}));
    }

    private void setValue(final String table, final String directedId, final String key, final String value) {
        if (directedId == null || key == null) {
            return;
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null value cannot be stored in the NOT NULL column, so it means delete.
        if (value == null) {
            db.delete(table, WHERE_DIRECTED_ID_AND_KEY, new String[] {directedId, key});
            return;
        }
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DIRECTED_ID, directedId);
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        // The (directed_id, data_key) primary key makes this an upsert; setting key k to a and
        // then to b for one id leaves a single row holding b.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private Set<String> queryColumn(final String table, final String column, final String selection,
            final String[] selectionArgs) {
        final Set<String> result = new HashSet<String>();
        // Reads use the readable database from the same helper, and the cursor is closed even if
        // reading throws.
        final Cursor cursor = mOpenHelper.getReadableDatabase().query(table, new String[] {column}, selection,
                selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String first(final Set<String> values) {
        // An empty set gives null, so a missing row reads the same as an unset value.
        return values.isEmpty() ? null : values.iterator().next();
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Accounts are keyed by directed id, and the display name is required but not unique.
            db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (" + COLUMN_DIRECTED_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_DISPLAY_NAME + " TEXT NOT NULL)");
            createKeyValueTable(db, TABLE_USER_DATA);
            createKeyValueTable(db, TABLE_TOKENS);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Version 1 is the only schema so far.
        }

        private static void createKeyValueTable(final SQLiteDatabase db, final String table) {
            // The composite primary key allows one value per key per account in each key/value
            // table.
            db.execSQL("CREATE TABLE " + table + " (" + COLUMN_DIRECTED_ID + " TEXT NOT NULL, " + COLUMN_KEY
                    + " TEXT NOT NULL, " + COLUMN_VALUE + " TEXT NOT NULL, PRIMARY KEY (" + COLUMN_DIRECTED_ID + ", "
                    + COLUMN_KEY + "))");
        }
    }
}
