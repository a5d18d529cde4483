/*
 * Maps ProgramSegment objects to rows of the program_segments SQLite table for the generic Table
 * base class, supplying its schema, column lists, key and per-column values. A segment is
 * identified by program, day and segment index, and it carries two integer values. cursorToItem
 * turns a cursor row back into a ProgramSegment, reading columns by position.
 */
package com.evtevia.thermostatpt32wifi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evtevia.elektrobockprotocol.database.Table;
import com.evtevia.elektrobockprotocol.model.ProgramSegment;
import com.evtevia.utils.Log;

/**
 * {@link com.evtevia.elektrobockprotocol.model.ProgramSegment}
 * program segments database table
 */
public class ProgramSegmentsTable extends Table<ProgramSegment> {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.database.ProgramSegmentsTable";

    public static final String TABLE_NAME = "program_segments";

    /**
     * The SQL defaults are 0 for value_1 and 40 for value_2; (program, day, _index) has no UNIQUE
     * constraint in SQL.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "("
            + Column.ID + " integer PRIMARY KEY AUTOINCREMENT, "
            + Column.PROGRAM + " integer NOT NULL, "
            + Column.INDEX + " integer NOT NULL, "
            + Column.DAY + " integer NOT NULL, "
            + Column.VALUE_1 + " integer NOT NULL DEFAULT 0, "
            + Column.VALUE_2 + " integer NOT NULL DEFAULT 40);";

    public ProgramSegmentsTable(final Context context) {
        super(context);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.d(TAG, "onUpgrade(): oldVersion: " + oldVersion + " newVersion: " + newVersion);

        super.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public ProgramSegment cursorToItem(final Cursor cursor) {

        // Positions 0 to 4 follow getDataColumns order (program, day, index, value1, value2),
        // which is also the constructor's argument order.
        final int program = cursor.getInt(0);
        final int day = cursor.getInt(1);
        final int index = cursor.getInt(2);
        final int value1 = cursor.getInt(3);
        final int value2 = cursor.getInt(4);

        return new ProgramSegment(program, day, index, value1, value2);
    }

    @NonNull
    @Override
    protected String getDatabaseCreate() {
        return DATABASE_CREATE;
    }

    @NonNull
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @NonNull
    @Override
    protected String[] getColumns() {
        // Lists index before day, whereas getDataColumns and cursorToItem put day before index.
        return new String[] {
                Column.ID,
                Column.PROGRAM,
                Column.INDEX,
                Column.DAY,
                Column.VALUE_1,
                Column.VALUE_2
        };
    }

    @NonNull
    @Override
    protected String[] getDataColumns() {
        // This order must match the positions read in cursorToItem.
        return new String[] {
                Column.PROGRAM,
                Column.DAY,
                Column.INDEX,
                Column.VALUE_1,
                Column.VALUE_2
        };
    }

    @NonNull
    @Override
    protected String[] getPrimaryKeyColumns() {
        // The logical key: segment 2 of day 0 in program 3 has the key values {"3", "0", "2"}.
        return new String[] {
                Column.PROGRAM,
                Column.DAY,
                Column.INDEX
        };
    }

    @NonNull
    @Override
    protected String[] getPrimaryKeyValues(final ProgramSegment item) {
        return new String[] {
                Integer.toString(item.program),
                Integer.toString(item.day),
                Integer.toString(item.index)
        };
    }

    @Nullable
    @Override
    protected String getColumnValue(final ProgramSegment item, final String column) {
        final String value;
        switch (column) {
            case Column.PROGRAM:
                value = Integer.toString(item.program);
                break;
            case Column.INDEX:
                value = Integer.toString(item.index);
                break;
            case Column.DAY:
                value = Integer.toString(item.day);
                break;
            case Column.VALUE_1:
                value = Integer.toString(item.value1);
                break;
            case Column.VALUE_2:
                value = Integer.toString(item.value2);
                break;
            default:
                value = null;
                Log.e(TAG, "getColumnValue(): unknown column: " + column);
        }
        return value;
    }

    /**
     * SQL column names; the segment index column is called _index because a bare index would
     * collide with the SQL keyword INDEX in the CREATE statement.
     */
    public static class Column {
        /** row id */
        public static final String ID = BaseColumns._ID;
        /** program id (see {@link ProgramsTable}) */
        public static final String PROGRAM = "program";
        /** day index */
        public static final String DAY = "day";
        /** segment index */
        public static final String INDEX = "_index";
        /** 1st config value */
        public static final String VALUE_1 = "value_1";
        /** 2nd config value */
        public static final String VALUE_2 = "value_2";
    }
}
