/*
 * Maps thermostat programs to rows of an SQLite "programs" table by supplying the generic Table
 * superclass with its create statement, column list, primary key and per-column string values.
 * Writing goes through getColumnValue, which stores a program's type as its enum ordinal. Reading
 * goes through cursorToItem, which turns that ordinal back into a TemperatureProgram or
 * SwitchedOutputProgram. When the table is first created, onCreate seeds one temperature program
 * per protocol program slot, with ids from 0 up to PROGRAMS_COUNT minus one.
 */
package com.evtevia.thermostatpt32wifi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtevia.elektrobockprotocol.database.Table;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32Protocol;
import com.evtevia.utils.Log;

public class ProgramsTable extends Table<Program> {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.database.ProgramsTable";

    public static final String TABLE_NAME = "programs";

    public static class Column {
        public static final String TYPE     = "type";
        public static final String ID 	    = "_id";
        public static final String NAME 	= "name";
    }

    /**
     * _id is declared AUTOINCREMENT, but it is also listed among the data columns, so a program's
     * own id is supplied as a value alongside its type and name.
     */
    private static final String DATABASE_CREATE = "" +
            "CREATE TABLE " + TABLE_NAME + "(" +
            Column.TYPE + " integer, " +
            Column.ID + " integer PRIMARY KEY AUTOINCREMENT, " +
            Column.NAME + " text NOT NULL DEFAULT ''" +
            ");";

    public ProgramsTable(final Context context) {
        super(context);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        super.onCreate(db);
        Log.d(TAG, "onCreate()");

        // prepare empty programs
        for (int id = 0; id < ThermostatPT32Protocol.PROGRAMS_COUNT; ++id) {
            final Program program = new TemperatureProgram(id, null, null);
            insert(db, program);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG, "onUpgrade(): oldVersion: " + oldVersion + " newVersion: " + newVersion);
        super.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public Program cursorToItem(final Cursor cursor) {
        Program program = null;
        // The stored integer indexes Program.Type.values() directly, so reordering the enum
        // changes how existing rows are read. A value outside the enum's range throws here instead
        // of reaching the default branch.
        final Program.Type type = Program.Type.values()[cursor.getInt(cursor.getColumnIndex(Column.TYPE))];
        final int id = cursor.getInt(cursor.getColumnIndex(Column.ID));
        final String name = cursor.getString(cursor.getColumnIndex(Column.NAME));
        switch (type) {
            case TEMPERATURE:
                program = new TemperatureProgram(id, name, null);
                break;
            case SWITCHED_OUTPUT:
                program = new SwitchedOutputProgram(id, name, null);
                break;
            // Any type without a case here leaves program null, and the caller receives that null.
            default:
                Log.d(TAG, "cursorToItem(): unsupported program type: " + type);
                break;
        }
        return program;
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
                Column.TYPE,
                Column.ID,
                Column.NAME
        };
    }

    @Override
    protected String[] getDataColumns() {
        // Every column, _id included, counts as data.
        return getColumns();
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        return new String[]{
                Column.ID
        };
    }

    @Override
    protected String[] getPrimaryKeyValues(final Program item) {
        return new String[]{
                Integer.toString(item.id)
        };
    }

    @Override
    protected String getColumnValue(final Program item, final String column) {
        String value = null;
        switch (column) {
            case Column.TYPE:
                // Stored as the ordinal's string, so the first declared type becomes "0"; this
                // matches the lookup in cursorToItem.
                value = Integer.toString(item.type.ordinal());
                break;
            case Column.ID:
                value = Integer.toString(item.id);
                break;
            case Column.NAME:
                value = item.name;
                break;
            // An unrecognised column name is only logged, and null is returned for it.
            default:
                Log.e(TAG, "getColumnValue(): unknown column: " + column);
                break;
        }
        return value;
    }
}
