/*
 * Records temperature history in an SQLite table, one row per timestamp, holding the set
 * temperature as an integer and the measured temperature as a float. The overrides give the Table
 * superclass the schema, columns and key. cursorToItem and getColumnValue convert between rows and
 * TemperatureRecord objects. Because the timestamp is the primary key, two records with the same
 * timestamp cannot be stored as separate rows.
 */
package com.evtevia.thermostatpt32wifi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtevia.elektrobockprotocol.database.Table;
import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.utils.Log;

public class TemperatureStatisticsTable extends Table<TemperatureRecord> {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.database.TemperatureStatisticsTable";

    public static final String TABLE_NAME = "temperature_statistics";

    public static class Column {
        public static final String TIMESTAMP            = "timestamp";
        public static final String SET_TEMPERATURE      = "set_temperature";
        public static final String REAL_TEMPERATURE     = "real_temperature";
    }

    /**
     * SET_TEMPERATURE is declared integer and REAL_TEMPERATURE float, so only the measured value
     * keeps a fractional part.
     */
    private static final String DATABASE_CREATE = "" +
            "CREATE TABLE " + TABLE_NAME + "(" +
            Column.TIMESTAMP + " integer PRIMARY KEY, " +
            Column.SET_TEMPERATURE + " integer NOT NULL DEFAULT 0," +
            Column.REAL_TEMPERATURE + " float NOT NULL DEFAULT 0" +
            ");";

    public TemperatureStatisticsTable(final Context context) {
        super(context);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG, "onUpgrade(): oldVersion: " + oldVersion + " newVersion: " + newVersion);
        super.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public TemperatureRecord cursorToItem(final Cursor cursor) {
        // TemperatureRecord takes the real temperature, the set temperature and the timestamp in
        // that order, which differs from the column order. Each argument is therefore read by its
        // column name rather than by position.
        return new TemperatureRecord(
                cursor.getFloat(cursor.getColumnIndex(Column.REAL_TEMPERATURE)),
                cursor.getInt(cursor.getColumnIndex(Column.SET_TEMPERATURE)),
                cursor.getLong(cursor.getColumnIndex(Column.TIMESTAMP))
        );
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
                Column.TIMESTAMP,
                Column.SET_TEMPERATURE,
                Column.REAL_TEMPERATURE
        };
    }

    @Override
    protected String[] getDataColumns() {
        return getColumns();
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        return new String[]{
                Column.TIMESTAMP
        };
    }

    @Override
    protected String[] getPrimaryKeyValues(final TemperatureRecord item) {
        // The timestamp becomes its decimal string, so 1000L becomes "1000", to match the key
        // column.
        return new String[]{
                Long.toString(item.getTimestamp())
        };
    }

    @Override
    protected String getColumnValue(final TemperatureRecord item, final String column) {
        String value = null;
        switch (column) {
            case Column.SET_TEMPERATURE:
                value = Integer.toString(item.getSetTemperature());
                break;
            case Column.TIMESTAMP:
                value = Long.toString(item.getTimestamp());
                break;
            case Column.REAL_TEMPERATURE:
                // Float.toString writes, for example, 21.5f as "21.5".
                value = Float.toString(item.getRealTemperature());
                break;
            // Any other column name is logged and yields null.
            default:
                Log.e(TAG, "getColumnValue(): unknown column: " + column);
                break;
        }
        return value;
    }
}
