/*
 * Keeps string settings as name–value pairs in an SQLite table called "constants". The name is the
 * primary key, so each setting name has at most one row. The Table superclass gets the schema,
 * columns and key from the overrides. cursorToItem and getColumnValue convert between a row and a
 * Pair whose first element is the name and whose second is the value.
 */
package com.evtevia.thermostatpt32wifi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.evtevia.elektrobockprotocol.database.Table;
import com.evtevia.utils.Log;

public class SettingsTable extends Table<Pair<String, String>> {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.database.SettingsTable";

    public static final String TABLE_NAME = "constants";

    public static class Column {
        public static final String NAME  = "name";
        public static final String VALUE = "value";
    }

    /**
     * The value column cannot hold NULL in the schema and defaults to the empty string when no
     * value is given.
     */
    private static final String DATABASE_CREATE = "" +
            "CREATE TABLE " + TABLE_NAME + "(" +
            Column.NAME + " text PRIMARY KEY, " +
            Column.VALUE + " text NOT NULL DEFAULT ''" +
            ");";

    public SettingsTable(final Context context) {
        super(context);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG, "onUpgrade(): oldVersion: " + oldVersion + " newVersion: " + newVersion);
        super.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public Pair<String, String> cursorToItem(final Cursor cursor) {
        // Columns are looked up by name, so their order in the query does not matter, but both
        // must be present in the cursor.
        return new Pair<>(cursor.getString(cursor.getColumnIndex(Column.NAME)),
                cursor.getString(cursor.getColumnIndex(Column.VALUE)));
    }

    @Override
    protected String getDatabaseCreate() {
        return DATABASE_CREATE;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[]{
                Column.NAME,
                Column.VALUE
        };
    }

    @Override
    protected String[] getDataColumns() {
        return getColumns();
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        return new String[]{
                Column.NAME
        };
    }

    @Override
    protected String[] getPrimaryKeyValues(final Pair<String, String> item) {
        // The pair's first element alone identifies the row.
        return new String[]{
                item.first
        };
    }

    @Override
    protected String getColumnValue(final Pair<String, String> item, final String column) {
        String value = null;
        switch (column) {
            case Column.NAME:
                value = item.first;
                break;
            case Column.VALUE:
                value = item.second;
                break;
            // Any other column name is logged as an error and yields null.
            default:
                Log.e(TAG, "getColumnValue(): unknown column: " + column);
                break;
        }
        return value;
    }
}
