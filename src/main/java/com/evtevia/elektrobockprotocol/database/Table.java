/*
 * Generic SQLite table helper for Android, where each subclass describes a single table and this
 * class builds and runs the SQL. A subclass supplies the table name, the CREATE statement, its
 * data and primary key columns, how to read one item from a cursor row and how to turn an item's
 * field into a column string; the base class turns these into "col=?" selections, reads and writes
 * through ContentValues, and maps cursors to item lists. Every operation takes the SQLiteDatabase
 * as an argument, so the class holds no connection, and the caller decides when transactions begin
 * or end.
 */
package com.evtevia.elektrobockprotocol.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class Table<Item> {
    private static final String TAG = Table.class.getCanonicalName();

    protected Context mContext;

    /**
     * The context is only stored here, for subclasses to use.
     */
    public Table(final Context context) {
        mContext = context;
    }

    /**
     * Drops any existing table first, so calling this on a live database erases all of its rows
     * before the CREATE runs.
     */
    public void onCreate(final SQLiteDatabase db) {
        Log.d(TAG, "onCreate()");

        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        db.execSQL(getDatabaseCreate());
    }

    /**
     * Any version change, in either direction, goes through onCreate, so the table is rebuilt
     * empty and its old rows are not migrated.
     */
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG, "onUpgrade(): oldVersion: " + oldVersion + " newVersion: " + newVersion);

        if (oldVersion != newVersion) {
            onCreate(db);
        }
    }

    /**
     * COUNT(*) always yields one row; the 0 default only matters if the cursor comes back with no
     * rows at all.
     */
    public int getItemsCount(final SQLiteDatabase db) {
        int result = 0;

        final Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + getTableName(), null);
        try {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * The selection is inserted straight after WHERE, so it must be a non-empty SQL condition
     * whose "?" markers line up with selectionArgs.
     */
    public int getItemsCount(final SQLiteDatabase db, final String selection,
                             final String[] selectionArgs) {
        int result = 0;

        final Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + getTableName() + " WHERE " + selection,
                selectionArgs);
        try {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } finally {
            c.close();
        }

        return result;    }

    /**
     * For columns {"a", "b"} the condition becomes "a=? AND b=?", and selectionArgs must give one
     * value per column, in the same order.
     */
    public int getItemsCount(final SQLiteDatabase db, final String[] selectionColumns,
                             final String[] selectionArgs) {
        int result = 0;

        final String selection = columnsToSelection(selectionColumns);
        final Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + getTableName() + " WHERE " + selection,
                selectionArgs);
        try {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * The column name is concatenated into the ORDER BY clause rather than bound, so it must be a
     * real column name; an empty table gives null.
     */
    public Item getMin(final SQLiteDatabase db, final String column) {
        Item result = null;

        final String dataColumns = TextUtils.join(", ", getDataColumns());
        final Cursor c = db.rawQuery("SELECT " + dataColumns + " FROM "
                + getTableName() + " ORDER BY " + column + " ASC LIMIT 1", null);
        try {
            final List<Item> items = cursorToItems(c);
            if (items.size() == 1) {
                result = items.get(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Same as getMin but descending, so the single row returned holds the largest value of the
     * column.
     */
    public Item getMax(final SQLiteDatabase db, final String column) {
        Item result = null;

        final String dataColumns = TextUtils.join(", ", getDataColumns());
        final Cursor c = db.rawQuery("SELECT " + dataColumns + " FROM "
                + getTableName() + " ORDER BY " + column + " DESC LIMIT 1", null);
        try {
            final List<Item> items = cursorToItems(c);
            if (items.size() == 1) {
                result = items.get(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * The extra selection narrows the rows before ordering, for example the newest row for one id
     * only.
     */
    public Item getMax(final SQLiteDatabase db, final String column, final String selection,
                       final String[] selectionArgs) {
        Item result = null;

        final String dataColumns = TextUtils.join(", ", getDataColumns());
        final Cursor c = db.rawQuery("SELECT " + dataColumns + " FROM "
                + getTableName() + " WHERE " + selection + " ORDER BY " + column + " DESC LIMIT 1", selectionArgs);
        try {
            final List<Item> items = cursorToItems(c);
            if (items.size() == 1) {
                result = items.get(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns null when the number of values differs from the number of primary key columns, when
     * no row matches, or when cursorToItem skips the row by returning null.
     */
    public Item get(final SQLiteDatabase db, final String[] values) {
        Item result = null;

        final String[] primaryColumns = getPrimaryKeyColumns();
        if (primaryColumns.length != values.length) {
            return result;
        }

        final Cursor c = query(db, getDataColumns(), getPrimaryKeyColumns(), values);
        try {
            final List<Item> items = cursorToItems(c);
            if (items.size() == 1) {
                result = items.get(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * The convenience overloads below turn int keys into strings, because every argument is bound
     * as text.
     */
    public Item get(final SQLiteDatabase db, final int value) {
        return get(db, new String[]{Integer.toString(value)});
    }

    public Item get(final SQLiteDatabase db, final int value1, final int value2) {
        return get(db, new String[]{Integer.toString(value1), Integer.toString(value2)});
    }

    public Item get(final SQLiteDatabase db, final String value) {
        return get(db, new String[]{value});
    }

    public Item get(final SQLiteDatabase db, final int value1, final int value2,
                    final String additionalSelection, final String[] additionalSelectionArgs) {
        return get(db, new String[]{Integer.toString(value1), Integer.toString(value2)},
                additionalSelection, additionalSelectionArgs);
    }

    /**
     * Key placeholders come first and the extra condition follows, so the arguments are the key
     * values followed by the extra ones; for keys {"3", "1"} plus "x=?" with {"2"} the query
     * becomes "k1=? AND k2=? AND x=?" with arguments {"3", "1", "2"}.
     */
    public Item get(final SQLiteDatabase db, final String[] values, final String additionalSelection,
                    final String[] additionalSelectionArgs) {
        Item result = null;

        final String[] primaryColumns = getPrimaryKeyColumns();
        if (primaryColumns.length != values.length) {
            return result;
        }

        final String selection = columnsToSelection(getPrimaryKeyColumns())
                + (additionalSelection == null ? "" : " AND " + additionalSelection);
        final String[] selectionArgs = additionalSelectionArgs == null ? values
                : ArrayUtils.join(values, additionalSelectionArgs);

        final Cursor c = query(db, getDataColumns(), selection, selectionArgs);
        try {
            final List<Item> items = cursorToItems(c);
            if (items.size() == 1) {
                result = items.get(0);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * The cursor is closed in finally only after cursorToItems has copied every row into the list,
     * so the returned list stays valid.
     */
    public List<Item> getAll(final SQLiteDatabase db) {
        final Cursor c = query(db, getDataColumns());
        try {
            return cursorToItems(c);
        } finally {
            c.close();
        }
    }

    /**
     * The overloads below pass null for whatever is left out; ordering applies only when both the
     * order columns and their directions are given.
     */
    public List<Item> getAll(final SQLiteDatabase db, final String[] selectionColumns, final String[] selectionValues) {
        return getAll(db, selectionColumns, selectionValues, null, null, null);
    }

    public List<Item> getAll(final SQLiteDatabase db, final String[] selectionColumns, final String[] selectionValues,
                             String limit) {
        return getAll(db, selectionColumns, selectionValues, null, null, limit);
    }

    public List<Item> getAll(final SQLiteDatabase db, final String[] selectionColumns, final String[] selectionValues,
                             final String[] orderBy, final String[] directions) {
        return getAll(db, selectionColumns, selectionValues, orderBy, directions, null);
    }

    public List<Item> getAll(final SQLiteDatabase db, final String[] selectionColumns, final String[] selectionValues,
                             final String[] orderBy, final String[] directions, final String limit) {
        final Cursor c = query(db, getDataColumns(), selectionColumns, selectionValues, orderBy, directions, limit);
        try {
            return cursorToItems(c);
        } finally {
            c.close();
        }
    }

    public List<Item> getAll(final SQLiteDatabase db, final String selection, final String[] selectionValues,
                             final String[] orderBy, final String[] directions) {
        return getAll(db, selection, selectionValues, orderBy, directions, null);
    }

    public List<Item> getAll(final SQLiteDatabase db, final String selection, final String[] selectionValues,
                             final String[] orderBy, final String[] directions, final String limit) {
        final Cursor c = query(db, getDataColumns(), selection, selectionValues, orderBy, directions, limit);
        try {
            return cursorToItems(c);
        } finally {
            c.close();
        }
    }

    /**
     * Unlike getAll, this cursor is left open, and the caller owns it and must close it.
     */
    public Cursor getAllAsCursor(final SQLiteDatabase db) {
        return query(db, getDataColumns());
    }

    /**
     * CONFLICT_REPLACE makes this an upsert: a row with the same key is deleted and replaced.
     * SQLite returns the new row id, or -1 on failure.
     */
    public long insert(final SQLiteDatabase db, final Item item) {
        final ContentValues content = getContentValues(item, getDataColumns());
        return db.insertWithOnConflict(getTableName(), null, content, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean update(final SQLiteDatabase db, final Item item) {
        return update(db, item, getDataColumns());
    }

    /**
     * Only the given columns are written to the row found by primary key, which means
     * getPrimaryKeyValues must return values in the same order as getPrimaryKeyColumns. If no row
     * matches, the full item with all data columns is inserted instead. A result of true means one
     * row was updated or the insert worked; more than one matching row gives false.
     */
    public boolean update(final SQLiteDatabase db, final Item item, final String[] columns) {
        boolean result = true;

        final String where = columnsToSelection(getPrimaryKeyColumns());
        final String[] whereArgs = getPrimaryKeyValues(item);
        final ContentValues contentValues = getContentValues(item, columns);
        final String tableName = getTableName();
        final int rowsUpdated = db.update(tableName, contentValues, where, whereArgs);
        if (rowsUpdated == 0) {
            // No existing row matched the primary key, so insert it instead
            final long rowId = db.insertWithOnConflict(tableName, null, getContentValues(item, getDataColumns()), SQLiteDatabase.CONFLICT_REPLACE);
            result = rowId != -1;
        } else if (rowsUpdated != 1) {
            result = false;
        }

        return result;
    }

    /**
     * Unlike the item-based update, this has no insert fallback. It is true only when the key
     * length matches and exactly one row changes, so a missing row gives false.
     */
    public boolean update(final SQLiteDatabase db, final String[] keyValues, final String[] columns,
                          final String[] values) {
        boolean status = false;

        final String[] keyColumns = getPrimaryKeyColumns();
        if (keyColumns.length == keyValues.length) {
            final String where = columnsToSelection(keyColumns);
            status = updateAll(db, columns, values, where, keyValues) == 1;
        }

        return status;
    }

    public boolean update(final SQLiteDatabase db, String keyValue, final String[] columns,
                          final String[] values) {
        return update(db, new String[]{keyValue}, columns, values);
    }

    public boolean update(final SQLiteDatabase db, int keyValue, final String[] columns,
                          final String[] values) {
        return update(db, new String[]{Integer.toString(keyValue)}, columns, values);
    }

    public boolean update(final SQLiteDatabase db, int key1Value, int key2Value, final String[] columns,
                          final String[] values) {
        return update(db, new String[]{Integer.toString(key1Value), Integer.toString(key2Value)}, columns, values);
    }

    /**
     * Each item is written through update on its own, with no transaction opened here, so earlier
     * items stay written if a later one fails; the result is the number that succeeded.
     */
    public int updateAll(final SQLiteDatabase db, final List<Item> items) {
        return updateAll(db, items, getDataColumns());
    }

    public int updateAll(final SQLiteDatabase db, final List<Item> items, final String[] columns) {
        int result = 0;

        for (final Item item : items) {
            if (update(db, item, columns)) {
                result++;
            }
        }

        return result;
    }

    /**
     * With a null where clause the update reaches every row in the table.
     */
    public int updateAll(final SQLiteDatabase db, final String[] columns, final String[] values) {
        return updateAll(db, columns, values, null, null);
    }

    /**
     * Returns the number of rows changed, as reported by SQLiteDatabase.update.
     */
    public int updateAll(final SQLiteDatabase db, final String[] columns, final String[] values,
                         final String where, final String[] whereArgs) {
        final ContentValues contentValues = columnsToContentValues(columns, values);
        return db.update(getTableName(), contentValues, where, whereArgs);
    }

    /**
     * True only when exactly one row is deleted; a key of the wrong length deletes nothing and
     * returns false.
     */
    public boolean delete(final SQLiteDatabase db, final String[] keyValues) {
        boolean status = false;

        final String[] keyColumns = getPrimaryKeyColumns();
        if (keyColumns.length == keyValues.length) {
            final String where = columnsToSelection(keyColumns);
            status = db.delete(getTableName(), where, keyValues) == 1;
        }

        return status;
    }

    public boolean delete(final SQLiteDatabase db, final int key1) {
        return delete(db, new String[]{Integer.toString(key1)});
    }

    public boolean delete(final SQLiteDatabase db, final int key1, final int key2) {
        return delete(db, new String[]{Integer.toString(key1), Integer.toString(key2)});
    }

    /**
     * Removes the rows whose key column is below the value, and returns how many went. The column
     * name is concatenated into the clause while the value is bound as text, so for a numeric
     * column the result depends on SQLite's type affinity for comparisons.
     */
    public int deleteLower(final SQLiteDatabase db, final String key, final String value) {
        final String where = key + " < ?";
        final String[] selectionArgs = {value};
        return db.delete(getTableName(), where, selectionArgs);
    }

    /**
     * A null where clause deletes every row but keeps the table and its schema.
     */
    public void clear(final SQLiteDatabase db) {
        db.delete(getTableName(), null, null);
    }

    /**
     * The (String) cast picks the overload that takes a selection string; without it, the call
     * would clash with the overload that takes a String[] of selection columns.
     */
    public Cursor query(final SQLiteDatabase db, final String[] columns) {
        return query(db, columns, (String) null, null, null, null, null);
    }

    public Cursor query(final SQLiteDatabase db, final boolean distinct, final String[] columns) {
        return query(db, distinct, columns, null, null, null, null, null);
    }

    /**
     * Here the selection columns are turned into a selection unconditionally, so they must not be
     * null; use the String-selection overloads when no filter is needed.
     */
    public Cursor query(final SQLiteDatabase db, final String[] columns, final String[] selectionColumns, final String[] selectionArgs) {
        final String selection = columnsToSelection(selectionColumns);

        return db.query(getTableName(),
                columns, selection, selectionArgs, null, null, null);
    }

    public Cursor query(final SQLiteDatabase db, final boolean distinct, final String[] columns, final String[] selectionColumns, final String[] selectionArgs) {
        final String selection = columnsToSelection(selectionColumns);

        return db.query(distinct, getTableName(),
                columns, selection, selectionArgs, null, null, null, null);
    }

    public Cursor query(final SQLiteDatabase db, final String[] columns, final String selection,
                        final String[] selectionArgs) {
        return query(db, columns, selection, selectionArgs, null, null, null);
    }

    public Cursor query(final SQLiteDatabase db, final boolean distinct, final String[] columns, final String selection,
                        final String[] selectionArgs) {
        return db.query(distinct, getTableName(),
                columns, selection, selectionArgs, null, null, null, null);
    }

    /**
     * A null selectionColumns means no WHERE clause. Ordering is built only when both order arrays
     * are non-null, and a null limit means no limit.
     */
    public Cursor query(final SQLiteDatabase db, final String[] columns, final String[] selectionColumns,
                        final String[] selectionArgs, final String[] orderColumns, final String[] orderDirections,
                        final String limit) {
        String selection = null;
        if (selectionColumns != null) {
            selection = columnsToSelection(selectionColumns);
        }

        String orderBy = null;
        if (orderColumns != null && orderDirections != null) {
            orderBy = columnsToOrderBy(orderColumns, orderDirections);
        }

        return db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    public Cursor query(final SQLiteDatabase db, final String[] columns, final String selection,
                        final String[] selectionArgs, final String[] orderColumns, final String[] orderDirections,
                        final String limit) {
        String orderBy = null;
        if (orderColumns != null && orderDirections != null) {
            orderBy = columnsToOrderBy(orderColumns, orderDirections);
        }

        return db.query(getTableName(), columns, selection, selectionArgs, null,
                null, orderBy, limit);
    }

    public Cursor query(final SQLiteDatabase db, final boolean distinct, final String[] columns, final String selection,
                        final String[] selectionArgs, final String[] orderColumns, final String[] orderDirections,
                        final String limit) {
        String orderBy = null;
        if (orderColumns != null && orderDirections != null) {
            orderBy = columnsToOrderBy(orderColumns, orderDirections);
        }

        return db.query(distinct, getTableName(), columns, selection, selectionArgs, null,
                null, orderBy, limit);
    }


    /**
     * An empty cursor gives an empty list, never null. Rows for which cursorToItem returns null
     * are skipped, so the list may be shorter than the cursor.
     */
    public List<Item> cursorToItems(final Cursor c) {
        final List<Item> result = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                final Item item = cursorToItem(c);
                if (item != null) {
                    result.add(item);
                }
            } while (c.moveToNext());
        }

        return result;
    }

    /**
     * Produces a plain comma-separated list, for example {"a", "b", "c"} gives "a, b, c".
     */
    public static String columnsToList(final String[] columns) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < columns.length; i++) {
            builder.append(columns[i]);
            if (i < columns.length - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * Each column gets its own "?" placeholder joined by AND, so the bound arguments must follow
     * the same order; an empty array gives an empty string.
     */
    public static String columnsToSelection(final String[] keyColumns) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < keyColumns.length; i++) {
            builder.append(keyColumns[i]).append("=?");
            if (i < keyColumns.length - 1) {
                builder.append(" AND ");
            }
        }

        return builder.toString();
    }

    /**
     * The directions array is read at every column index, so it must be at least as long as
     * orderColumns; {"a", "b"} with {"ASC", "DESC"} gives "a ASC, b DESC".
     */
    public static String columnsToOrderBy(final String[] orderColumns, final String[] orderDirections) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < orderColumns.length; i++) {
            builder.append(orderColumns[i]).append(" ").append(orderDirections[i]);
            if (i < orderColumns.length - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * Pairs columns[i] with values[i], storing each value as a string; values must be at least as
     * long as columns.
     */
    public static ContentValues columnsToContentValues(final String[] columns, final String[] values) {
        ContentValues result = new ContentValues();

        for (int i = 0; i < columns.length; i++) {
            result.put(columns[i], values[i]);
        }

        return result;
    }

    /**
     * For [1, 2, 3] this gives "1, 2, 3", ready to be wrapped in parentheses after IN; the
     * parentheses are left to the caller, and an empty list gives "".
     */
    public static String valuesToIn(final List<Integer> integerList) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < integerList.size(); i++) {
            builder.append(Integer.toString(integerList.get(i)));
            if (i < integerList.size() - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * Every value goes in as a string from getColumnValue, and SQLite column affinity decides how
     * it is stored.
     */
    protected ContentValues getContentValues(final Item item, final String[] columns) {
        ContentValues result = new ContentValues();

        for (final String column : columns) {
            result.put(column, getColumnValue(item, column));
        }

        return result;
    }

    protected abstract String[] getPrimaryKeyColumns();

    /**
     * Used as the bound arguments for "key=?" selections, so the order must match
     * getPrimaryKeyColumns exactly.
     */
    protected abstract String[] getPrimaryKeyValues(final Item item);

    /**
     * May return null to have cursorToItems skip a row; the cursor is already positioned on the
     * row to read.
     */
    public abstract Item cursorToItem(final Cursor c);

    protected abstract String getTableName();

    /**
     * These columns are both selected when reading and written when inserting, so their order
     * defines the cursor layout that cursorToItem reads.
     */
    protected abstract String[] getDataColumns();

    protected abstract String[] getColumns();

    protected abstract String getColumnValue(final Item item, final String column);

    /**
     * Must be a complete CREATE statement for getTableName, because onCreate runs it right after
     * dropping the table.
     */
    protected abstract String getDatabaseCreate();
}
