/*
 * Maps Element objects to rows of the elements SQLite table by supplying a generic Table base
 * class with its CREATE statement, column lists, key columns and per-column string values. Loading
 * goes the other way, with cursorToItem rebuilding an Element from a cursor. The element's ten
 * boolean states are packed into one FLAGS integer on write by getElementFlags and unpacked on
 * read by setElementFlags. Rows are identified by the pair (type, id) rather than by the SQLite
 * row id.
 */
package com.evtevia.thermostatpt32wifi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evtevia.elektrobockprotocol.database.Table;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.utils.Log;

/**
 * {@link com.evtevia.elektrobockprotocol.model.Element}
 * elements database table
 */
public class ElementsTable extends Table<Element> {
    private static final String TAG = "om.evtevia.thermostatpt32wifi.database.ElementsTable";

    public static final String TABLE_NAME = "elements";

    /**
     * The program column points at programs(_id) and falls back to 0 when that program row is
     * deleted; the (type, id) key used by this class has no UNIQUE constraint in SQL.
     */
    private final static String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "("
            + Column.ROW_ID + " integer PRIMARY KEY AUTOINCREMENT, "
            + Column.TYPE + " integer NOT NULL, "
            + Column.ID + " integer NOT NULL, "
            + Column.PROGRAM + " integer NOT NULL DEFAULT 0 REFERENCES programs(_id) ON DELETE SET DEFAULT ON UPDATE CASCADE, "
            + Column.AUTO_TEMPERATURE + " integer NOT NULL DEFAULT 0, "
            + Column.MANUAL_TEMPERATURE + " integer NOT NULL DEFAULT 0, "
            + Column.CURRENT_TEMPERATURE + " float NOT NULL DEFAULT 0.0, "
            + Column.MODE + " integer NOT NULL DEFAULT 0, "
            + Column.FLAGS + " integer NOT NULL DEFAULT 0);";

    public ElementsTable(final Context context) {
        super(context);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.d(TAG, "onUpgrade(): oldVersion: " + oldVersion + " newVersion: " + newVersion);

        super.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public Element cursorToItem(final Cursor cursor) {
        // Reads by position 0 to 7, which matches getDataColumns order (type first), not
        // getColumns, which starts with the row id.
        final Element.Type type = Element.Type.fromValue(cursor.getInt(0));
        final int id = cursor.getInt(1);

        final Element item = new Element(type, id);

        item.program = cursor.getInt(2);
        item.autoTemperature = cursor.getInt(3);
        item.manualTemperature = cursor.getInt(4);
        item.currentTemperature = cursor.getFloat(5);
        item.mode = Element.Mode.fromValue(cursor.getInt(6));

        final int flags = cursor.getInt(7);
        // Restores all the boolean fields of the element from the packed integer.
        setElementFlags(item, flags);

        return item;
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
        return new String[] {
                Column.ROW_ID,
                Column.TYPE,
                Column.ID,
                Column.PROGRAM,
                Column.AUTO_TEMPERATURE,
                Column.MANUAL_TEMPERATURE,
                Column.CURRENT_TEMPERATURE,
                Column.MODE,
                Column.FLAGS
        };
    }

    @NonNull
    @Override
    protected String[] getDataColumns() {
        // Excludes the row id, which SQLite assigns itself through AUTOINCREMENT.
        return new String[] {
                Column.TYPE,
                Column.ID,
                Column.PROGRAM,
                Column.AUTO_TEMPERATURE,
                Column.MANUAL_TEMPERATURE,
                Column.CURRENT_TEMPERATURE,
                Column.MODE,
                Column.FLAGS
        };
    }

    @NonNull
    @Override
    protected String[] getPrimaryKeyColumns() {
        // The logical key: an element is matched by its type value together with its id.
        return new String[] {
                Column.TYPE,
                Column.ID
        };
    }

    @NonNull
    @Override
    protected String[] getPrimaryKeyValues(final Element item) {
        // Values come in the same order as getPrimaryKeyColumns, e.g. a type with value 2 and id 5
        // gives {"2", "5"}.
        return new String[] {
                Integer.toString(item.type.value()),
                Integer.toString(item.id)
        };
    }

    @Nullable
    @Override
    protected String getColumnValue(final Element item, final String column) {
        // Returns the text form of one field; for a column it does not know it logs an error and
        // returns null.
        final String value;
        switch (column) {
            case Column.TYPE:
                value = Integer.toString(item.type.value());
                break;
            case Column.ID:
                value = Integer.toString(item.id);
                break;
            case Column.AUTO_TEMPERATURE:
                value = Integer.toString(item.autoTemperature);
                break;
            case Column.MANUAL_TEMPERATURE:
                value = Integer.toString(item.manualTemperature);
                break;
            case Column.CURRENT_TEMPERATURE:
                // Floats are written as decimal text, e.g. 21.5f becomes "21.5".
                value = Float.toString(item.currentTemperature);
                break;
            case Column.POSITION:
                value = Integer.toString(item.position);
                break;
            case Column.MODE:
                value = Integer.toString(item.mode.value());
                break;
            case Column.PROGRAM:
                value = Integer.toString(item.program);
                break;
            case Column.FLAGS:
                // The booleans are stored as one packed integer, not as separate columns.
                final int flags = getElementFlags(item);
                value = Integer.toString(flags);
                break;
            default:
                value = null;
                Log.e(TAG, "getColumnValue(): unknown column: " + column);
        }
        return value;
    }

    /**
     * Starts from 0 and ORs in the matching Flags bit for each true field, e.g. enabled plus
     * lowBattery gives 0x1 | 0x10 = 0x11 = 17.
     */
    private int getElementFlags(final Element item) {
        int flags = 0;

        if (item.enabled) {
            flags |= Flags.ENABLED;
        }

        if (item.priority) {
            flags |= Flags.PRIORITY;
        }

        if (item._new) {
            flags |= Flags.NEW;
        }

        if (item.independent) {
            flags |= Flags.INDEPENDENT;
        }

        if (item.switchedOutput) {
            flags |= Flags.SWITCHED_OUTPUT;
        }

        if (item.lowBattery) {
            flags |= Flags.LOW_BATTERY;
        }

        if (item.communicationError) {
            flags |= Flags.COMMUNICATION_ERROR;
        }

        if (item.holiday) {
            flags |= Flags.HOLIDAY;
        }

        if (item.window) {
            flags |= Flags.WINDOW;
        }

        if (item.cooling) {
            flags |= Flags.COOLING;
        }

        return flags;
    }

    private void setElementFlags(final Element item, final int flags) {
        // Inverse of getElementFlags: each field is true exactly when its bit is set, so 17 yields
        // enabled and lowBattery true and every other field false.
        item.enabled = (flags & Flags.ENABLED) != 0;
        item.priority = (flags & Flags.PRIORITY) != 0;
        item._new = (flags & Flags.NEW )!= 0;
        item.independent = (flags & Flags.INDEPENDENT) != 0;
        item.switchedOutput = (flags & Flags.SWITCHED_OUTPUT) != 0;
        item.lowBattery = (flags & Flags.LOW_BATTERY) != 0;
        item.communicationError = (flags & Flags.COMMUNICATION_ERROR) != 0;
        item.holiday = (flags & Flags.HOLIDAY) != 0;
        item.window = (flags & Flags.WINDOW) != 0;
        item.cooling = (flags & Flags.COOLING) != 0;
    }

    /**
     * SQL column names; note that the automatic temperature column is literally named temperature.
     */
    public static class Column {
        /** (row id) */
        public static final String ROW_ID = BaseColumns._ID;
        /** element type (see {@link com.evtevia.elektrobockprotocol.model.Element.Type}) */
        public static final String TYPE = "type";
        /** element id */
        public static final String ID = "id";
        /** program id (row id in the programs table) */
        public static final String PROGRAM = "program";
        /** automatic temperature */
        public static final String AUTO_TEMPERATURE = "temperature";
        /** manual temperature */
        public static final String MANUAL_TEMPERATURE = "manual_temperature";
        /** current temperature */
        public static final String CURRENT_TEMPERATURE = "current_temperature";
        /** element position */
        public static final String POSITION = "position";
        /** element mode (see {@link com.evtevia.elektrobockprotocol.model.Element.Mode}) */
        public static final String MODE = "mode";
        /** element flags (see {@link Flags}) */
        public static final String FLAGS = "flags";
    }

    /**
     * Each value is a distinct single bit, so the flags can be ORed into one integer without
     * clashing; the declaration order does not follow bit order.
     */
    public static class Flags {
        public static final int ENABLED = 0x1;
        public static final int PRIORITY = 0x2;
        public static final int NEW = 0x4;
        public static final int INDEPENDENT = 0x8;
        public static final int SWITCHED_OUTPUT = 0x200;
        public static final int LOW_BATTERY = 0x10;
        public static final int HOT_WATER_ONLY = 0x400;
        public static final int COMMUNICATION_ERROR = 0x20;
        public static final int HOLIDAY = 0x40;
        public static final int WINDOW = 0x80;
        public static final int COOLING = 0x100;
    }
}
