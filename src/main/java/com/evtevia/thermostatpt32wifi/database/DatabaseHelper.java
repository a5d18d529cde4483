/*
 * Stores a thermostat's settings, elements, temperature programs with their daily segments, and
 * temperature history in one SQLite database, all reached through a single writable handle opened
 * in the constructor. Settings are kept as id/string pairs; typed getters and setters turn values
 * to and from strings through the Constants registry built in createConstants, and fall back to
 * its default values when no row exists. Writes run inside transactions and report failure as
 * false. Program days are loaded lazily: when any day has no segments, default segments are
 * inserted and the DIRTY flag is set before the days are read again.
 */
package com.evtevia.thermostatpt32wifi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.ProgramSegment;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.elektrobockprotocol.model.constants.BooleanConstant;
import com.evtevia.elektrobockprotocol.model.constants.CommunicationProtocolConstant;
import com.evtevia.elektrobockprotocol.model.constants.Constant;
import com.evtevia.elektrobockprotocol.model.constants.Constants;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.LongConstant;
import com.evtevia.elektrobockprotocol.model.constants.StringConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.thermostatpt32wifi.Config;
import com.evtevia.thermostatpt32wifi.Settings;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32Protocol;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper
    implements IThermostatPT32Storage {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.DatabaseHelper";

    public static final String DATABASE_NAME = "thermostatpt32wifi.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Kept only to find the database file path; every query goes through mDatabase.
     */
    private Context mContext;
    private final SettingsTable mSettings;
    private final ElementsTable mElements;
    private final ProgramsTable mPrograms;
    private final ProgramSegmentsTable mProgramSegments;
    private final TemperatureStatisticsTable mTemperatureStatistics;

    /**
     * The one handle every method shares, opened once in the constructor and closed in finalize.
     */
    private final SQLiteDatabase mDatabase;
    /**
     * Registry of known setting ids with their types and defaults, built once by createConstants
     * and used to convert stored strings and to supply defaults.
     */
    private Constants mConstants;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "DatabaseHelper()");
        mContext = context;

        // The registry and the table helpers must exist before getWritableDatabase runs, because
        // that call can trigger onCreate or onUpgrade, and both use these fields (onUpgrade also
        // writes DIRTY through mSettings).
        mConstants = createConstants();

        mSettings = new SettingsTable(context);
        mElements = new ElementsTable(context);
        mPrograms = new ProgramsTable(context);
        mProgramSegments = new ProgramSegmentsTable(context);
        mTemperatureStatistics = new TemperatureStatisticsTable(context);

        mDatabase = getWritableDatabase();
    }

    public File getDatabaseFile() {
        return mContext.getDatabasePath(DATABASE_NAME);
    }

    public int getVersion() {
        return mDatabase.getVersion();
    }

    /**
     * Nothing is caught here, so a SQLiteException from the delete reaches the caller; the finally
     * block still ends the transaction, and because it was never marked successful the change is
     * rolled back.
     */
    public boolean deleteProgram(int program) {
        Log.d(TAG, "deleteProgram(): id: " + program);
        boolean result = false;
        try {
            mDatabase.beginTransaction();

            result = mPrograms.delete(mDatabase, program);

            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Clears the whole segments table for every program, not one program; returns true only when
     * the clear completes without a SQLiteException.
     */
    public boolean deleteProgramSegments() {
        Log.d(TAG, "deleteProgramSegments()");
        boolean result = false;
        try {
            mDatabase.beginTransaction();

            mProgramSegments.clear(mDatabase);

            mDatabase.setTransactionSuccessful();
            result = true;
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteProgramSegments(): failed to program segments", e);
        } finally {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Writes only the "name" column of the program's row and runs outside any explicit
     * transaction, so the update applies on its own.
     */
    public boolean updateProgramName(Program program) {
        Log.d(TAG, "updateProgramName()");

        String[] columns = new String[] {"name"};

        return mPrograms.update(mDatabase, program, columns);
    }

    /**
     * Deletes the settings rows of every id the registry knows, so later reads fall back to
     * registry defaults; exceptions other than SQLiteException are not caught here.
     */
    public boolean deleteConstants() {
        Log.d(TAG, "deleteConstants()");
        try {
            mDatabase.beginTransaction();

            String[] ids = mConstants.ids().toArray(new String[mConstants.ids().size()]);
            mSettings.delete(mDatabase, ids);

            mDatabase.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteConstants(): failed to delete constants", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    @Override
    public void finalize() throws Throwable {
        Log.d(TAG, "finalize()");
        super.finalize();

        if (mDatabase != null) {
            mDatabase.close();
        }
    }

    @Override
    public Constants getSupportedConstants() {
        return mConstants;
    }

    @Override
    public int getSupportedProgramsCount() {
        return ThermostatPT32Protocol.PROGRAMS_COUNT;
    }

    /**
     * A missing row yields the registry default; a stored string is parsed by the registry into
     * the constant's typed value.
     */
    @Override
    public Object getConstant(String id) {
        String value = getStringConstant(id, null);

        return value == null ? mConstants.getDefaultValue(id) : mConstants.fromString(id, value);
    }

    @Override
    public Object getConstant(ElektrobockConstant constant) {
        return getConstant(constant.id());
    }

    @Override
    public Object getConstant(ThermostatPT32Constant constant) {
        return getConstant(constant.id());
    }

    /**
     * Unlike the one-argument form, a missing row returns the caller's def as given rather than
     * the registry default.
     */
    @Override
    public Object getConstant(String id, Object def) {
        String value = getStringConstant(id, null);

        return value != null ? mConstants.fromString(id, value) : def;
    }

    @Override
    public Object getConstant(ElektrobockConstant constant, Object def) {
        return getConstant(constant.id(), def);
    }

    @Override
    public Object getConstant(ThermostatPT32Constant constant, Object def) {
        return getConstant(constant.id(), def);
    }

    /**
     * Returns the raw stored string without parsing; when the row is missing, the registry default
     * is cast to String, which throws ClassCastException if that default is not a String.
     */
    @Override
    public String getStringConstant(String id) {
        Pair<String, String> pair = mSettings.get(mDatabase, id);

        return pair == null ? (String) mConstants.getDefaultValue(id) : pair.second;
    }

    @Override
    public String getStringConstant(ElektrobockConstant constant) {
        return getStringConstant(constant.id());
    }

    @Override
    public String getStringConstant(ThermostatPT32Constant constant) {
        return getStringConstant(constant.id());
    }

    /**
     * Returns pair.second whenever the row exists, so def is used only when there is no row at
     * all.
     */
    @Override
    public String getStringConstant(String id, String def) {
        Pair<String, String> pair = mSettings.get(mDatabase, id);

        return pair != null ? pair.second : def;
    }

    @Override
    public String getStringConstant(ElektrobockConstant constant, String def) {
        return getStringConstant(constant.id(), def);
    }

    @Override
    public String getStringConstant(ThermostatPT32Constant constant, String def) {
        return getStringConstant(constant.id(), def);
    }

    /**
     * Passes the registry default as the fallback, then unboxes; the cast throws
     * ClassCastException if the parsed or default object is not an Integer.
     */
    @Override
    public int getIntConstant(String id) {
        return (int) getConstant(id, mConstants.getDefaultValue(id));
    }

    @Override
    public int getIntConstant(ElektrobockConstant constant) {
        return getIntConstant(constant.id());
    }

    @Override
    public int getIntConstant(ThermostatPT32Constant constant) {
        return getIntConstant(constant.id());
    }

    /**
     * def is boxed as an Integer, so when the row is missing the unboxing cast always succeeds.
     */
    @Override
    public int getIntConstant(String id, int def) {
        return (int) getConstant(id, def);
    }

    @Override
    public int getIntConstant(ElektrobockConstant constant, int def) {
        return getIntConstant(constant.id(), def);
    }

    @Override
    public int getIntConstant(ThermostatPT32Constant constant, int def) {
        return getIntConstant(constant.id(), def);
    }

    /**
     * Same path as getIntConstant(String), but the cast requires the object to be a Long.
     */
    @Override
    public long getLongConstant(String id) {
        return (long) getConstant(id, mConstants.getDefaultValue(id));
    }

    @Override
    public long getLongConstant(ElektrobockConstant constant) {
        return getLongConstant(constant.id());
    }

    @Override
    public long getLongConstant(ThermostatPT32Constant constant) {
        return getLongConstant(constant.id());
    }

    @Override
    public long getLongConstant(String id, long def) {
        return (long) getConstant(id, def);
    }

    @Override
    public long getLongConstant(ElektrobockConstant constant, long def) {
        return getLongConstant(constant.id(), def);
    }

    @Override
    public long getLongConstant(ThermostatPT32Constant constant, long def) {
        return getLongConstant(constant.id(), def);
    }

    /**
     * Same path as getIntConstant(String), but the cast requires the object to be a Boolean.
     */
    @Override
    public boolean getBooleanConstant(String id) {
        return (boolean) getConstant(id, mConstants.getDefaultValue(id));
    }

    @Override
    public boolean getBooleanConstant(ElektrobockConstant constant) {
        return getBooleanConstant(constant.id());
    }

    @Override
    public boolean getBooleanConstant(ThermostatPT32Constant constant) {
        return getBooleanConstant(constant.id());
    }

    @Override
    public boolean getBooleanConstant(String id, boolean def) {
        return (boolean) getConstant(id, def);
    }

    @Override
    public boolean getBooleanConstant(ElektrobockConstant constant, boolean def) {
        return getBooleanConstant(constant.id(), def);
    }

    @Override
    public boolean getBooleanConstant(ThermostatPT32Constant constant, boolean def) {
        return getBooleanConstant(constant.id(), def);
    }

    /**
     * The registry turns the typed value into its stored string form, then the String overload
     * writes it.
     */
    @Override
    public boolean setConstant(String id, Object value) {
        return setConstant(id, mConstants.toString(id, value));
    }

    @Override
    public boolean setConstant(ElektrobockConstant constant, Object value) {
        return setConstant(constant.id(), value);
    }

    @Override
    public boolean setConstant(ThermostatPT32Constant constant, Object value) {
        return setConstant(constant.id(), value);
    }

    /**
     * Each write runs in its own transaction; when this is called inside an open transaction it
     * nests, and a failure here also stops the outer transaction from committing.
     */
    @Override
    public boolean setConstant(String id, String value) {
        Log.d(TAG, "setConstant(): id: " + id + ", value: " + value);
        try {
            mDatabase.beginTransaction();

            if (!mSettings.update(mDatabase, new Pair<String, String>(id, value))) {
                throw new SQLiteException("failed to update constant");
            }

            mDatabase.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(TAG, "setConstant(): failed to update constant", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    @Override
    public boolean setConstant(ElektrobockConstant constant, String value) {
        return setConstant(constant.id(), value);
    }

    @Override
    public boolean setConstant(ThermostatPT32Constant constant, String value) {
        return setConstant(constant.id(), value);
    }

    /**
     * Integers are stored in decimal, e.g. 21 is written as "21".
     */
    @Override
    public boolean setConstant(String id, int value) {
        return setConstant(id, Integer.toString(value));
    }

    @Override
    public boolean setConstant(ElektrobockConstant constant, int value) {
        return setConstant(constant.id(), value);
    }

    @Override
    public boolean setConstant(ThermostatPT32Constant constant, int value) {
        return setConstant(constant.id(), value);
    }

    @Override
    public boolean setConstant(String id, long value) {
        return setConstant(id, Long.toString(value));
    }

    @Override
    public boolean setConstant(ElektrobockConstant constant, long value) {
        return setConstant(constant.id(), value);
    }

    @Override
    public boolean setConstant(ThermostatPT32Constant constant, long value) {
        return setConstant(constant.id(), value);
    }

    @Override
    public boolean setConstant(String id, boolean value) {
        return setConstant(id, Boolean.toString(value));
    }

    @Override
    public boolean setConstant(ElektrobockConstant constant, boolean value) {
        return setConstant(constant.id(), value);
    }

    @Override
    public boolean setConstant(ThermostatPT32Constant constant, boolean value) {
        return setConstant(constant.id(), value);
    }

    /**
     * A missing row is not returned as null: a fresh Element of that type and id is built, saved,
     * and returned even if the save fails.
     */
    @Override
    public Element getElement(Element.Type type, int id) {
        Log.d(TAG, "getElement(): type: " + type + ", id: " + id);

        Element element = mElements.get(mDatabase, type.value(), id);

        if (element == null) {
            Log.e(TAG, "getElement(): failed to get element: type: " + type + ", id: " + id);
            element = new Element(type, id);

            setElement(element);
        }

        return element;
    }

    @Override
    public boolean setElement(Element element) {
        Log.d(TAG, "setElement(): element: " + element);
        try {
            mDatabase.beginTransaction();

            if (!mElements.update(mDatabase, element)) {
                throw new SQLiteException("failed to update element");
            }

            mDatabase.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.e(TAG, "setElement(): failed to update element", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Every element row, sorted by type and then by id, both ascending.
     */
    @Override
    public List<Element> getElements() {
        final String[] orderBy = new String[] {
            "type",
            "id" };
        final String[] direction = new String[] {
            "ASC",
            "ASC" };

        return mElements.getAll(mDatabase, (String) null, null, orderBy, direction);
    }

    /**
     * Same ordering as getElements, restricted to rows whose program column equals the given
     * number.
     */
    @Override
    public List<Element> getElementsByProgram(int program) {
        final String selection = "program = ?";
        final String[] selectionArgs = new String[] { Integer.toString(program) };
        final String[] orderBy = new String[] {
            "type",
            "id" };
        final String[] direction = new String[] {
            "ASC",
            "ASC" };

        return mElements.getAll(mDatabase, selection, selectionArgs, orderBy, direction);
    }

    /**
     * Only temperature programs are supported, so the id is ignored.
     */
    @Override
    public Program.Type getProgramType(int program) {
        return Program.Type.TEMPERATURE;
    }

    /**
     * Stores nothing; it only reports whether the requested type is the one supported type.
     */
    @Override
    public boolean setProgramType(int program, Program.Type type) {
        return type == Program.Type.TEMPERATURE;
    }

    /**
     * Like getElement, a missing row is replaced by a new TemperatureProgram with an empty name,
     * which is saved and then returned.
     */
    @Override
    public Program getProgram(int id) {
        Log.d(TAG, "getProgram(): id: " + id);

        Program program = mPrograms.get(mDatabase, id);

        if (program == null) {
            Log.e(TAG, "getProgram(): failed to get program: id: " + id);
            program = new TemperatureProgram(id ,"");

            setProgram(program);
        }

        return program;
    }

    @Override
    public boolean setProgram(Program program) {
        Log.d(TAG, "setProgram(): program: " + program);
        try {
            mDatabase.beginTransaction();

            if (!mPrograms.update(mDatabase, program)) {
                throw new SQLiteException("failed to update program");
            }

            mDatabase.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.e(TAG, "setProgram(): failed to update program", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    @Override
    public Program getProgramWithDays(int id) {
        Log.d(TAG, "getProgramWithDays(): id: " + id);

        // getProgram never returns null, so loadProgramDays always gets a program.
        Program program = getProgram(id);

        loadProgramDays(program);

        return program;
    }

    /**
     * The program row and all of its days are written in one transaction; each setProgramSegments
     * call nests inside it, so a failure on any day rolls back the program row and every earlier
     * day as well.
     */
    @Override
    public boolean setProgramWithDays(Program program) {
        Log.d(TAG, "setProgramWithDays(): program: " + program);
        try {
            mDatabase.beginTransaction();

            if (!mPrograms.update(mDatabase, program)) {
                throw new SQLiteException("failed to update program");
            }

            // Expects program.days to hold an entry for every index from 0 to DAYS_COUNT - 1;
            // setProgramSegments reads each one with get(day).
            for (int day = 0; day < Program.DAYS_COUNT; day++) {
                if (!setProgramSegments(program, day)) {
                    throw new SQLiteException("failed to update program segments");
                }
            }

            mDatabase.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.e(TAG, "setProgramWithDays(): failed to update program days", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    @Override
    public List<Program> getPrograms() {
        Log.d(TAG, "getPrograms()");
        return mPrograms.getAll(mDatabase);
    }

    /**
     * Programs are matched by the enum ordinal stored in the "type" column, so reordering
     * Program.Type would change which rows match.
     */
    @Override
    public List<Program> getPrograms(Program.Type type) {
        Log.d(TAG, "getPrograms(): type: " + type);

        String[] columns = new String[] { "type" };
        String[] values = new String[] { Integer.toString(type.ordinal()) };

        return mPrograms.getAll(mDatabase, columns, values);
    }

    @Override
    public List<Program> getProgramsWithDays() {
        Log.d(TAG, "getProgramWithDays()");

        List<Program> programs = mPrograms.getAll(mDatabase);
        for (Program program : programs) {
            loadProgramDays(program);
        }

        return programs;
    }

    /**
     * Returns every record whose timestamp is at or before from, oldest first.
     */
    @Override
    public List<TemperatureRecord> getTemperatureStatistics(long from) {
        String[] selectionArgs = new String[] { Long.toString(from) };
        String[] orderBy = new String[] {
            "timestamp" };
        String[] direction = new String[] {
            "ASC" };

        return mTemperatureStatistics.getAll(mDatabase, "timestamp"
            + " <= ?", selectionArgs, orderBy, direction);
    }

    /**
     * Picks the record with the largest timestamp among those at or before from.
     */
    @Override
    public TemperatureRecord getLastTemperatureStatisticsRecord(long from) {
        Log.d(TAG, "getLastTemperatureStatisticsRecord()");

        String column = "timestamp";
        String selection = "timestamp <= ?";
        String[] selectionArgs = new String[] { Long.toString(from) };

        return mTemperatureStatistics.getMax(mDatabase, column, selection, selectionArgs);
    }

    @Override
    public boolean setTemperatureStatistics(List<TemperatureRecord> records) {
        Log.d(TAG, "setTemperatureStatistics(): recordsCount: " + records.size());

        // The retention window is measured back from the timestamp of the list's last record, or
        // from the current time when the list is empty.
        long last = records.size() > 0 ?
            records.get(records.size() - 1).getTimestamp() : Calendar.getInstance().getTimeInMillis();
        // keep one week of records
        long first = last - 604800000L;

        Calendar lastCalendar = Calendar.getInstance();
        lastCalendar.setTimeInMillis(last);

        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTimeInMillis(first);

        Log.d(TAG, "setTemperatureStatistics(): lastTimestamp: " + DateUtils.formatCalendar(lastCalendar, "yyyy-MM-dd HH:mm")
            + ", firstTimestamp: " + DateUtils.formatCalendar(firstCalendar, "yyyy-MM-dd HH:mm"));
        try {
            mDatabase.beginTransaction();

            // Pruning and inserting share one transaction, so a failed insert also undoes the
            // pruning.
            int deleted = mTemperatureStatistics.deleteLower(mDatabase, "timestamp", String.valueOf(first));

            Log.d(TAG, "setTemperatureStatistics(): deleted: " + deleted + ", adding: " + records.size());
            // An empty list skips the write, so the call only prunes; otherwise the number of rows
            // written must equal the list size or everything is rolled back.
            if (records.size() > 0 && mTemperatureStatistics.updateAll(mDatabase, records) != records.size()) {
                throw new SQLiteException("failed to insert new records");
            }

            mDatabase.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.e(TAG, "setProgramWithDays(): failed to set temperature statistics", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    @Override
    public boolean clearTemperatureStatistics() {
        Log.d(TAG, "clearTemperatureStatistics()");
        try {
            mDatabase.beginTransaction();

            mTemperatureStatistics.clear(mDatabase);

            mDatabase.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.e(TAG, "clearTemperatureStatistics(): failed to clear temperature statistics", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Each table helper creates its own table on the handle it is given, which during creation is
     * the database being opened, not mDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "onCreate()");

        if (Config.CRASHLYTICS_ENABLED) {
            Crashlytics.log("onCreate()");
        }

        mSettings.onCreate(database);
        mElements.onCreate(database);
        mPrograms.onCreate(database);
        mProgramSegments.onCreate(database);
        mTemperatureStatistics.onCreate(database);
    }

    /**
     * Each table helper migrates itself in a fixed order; if the version changed, DIRTY is set to
     * true in the settings table, and any SQLiteException during this falls back to onCreate on
     * the same database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade(): oldVersion: " + oldVersion + ", newVersion: " + newVersion);

        if (Config.CRASHLYTICS_ENABLED) {
            Crashlytics.log("onUpgrade(): oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        }
        try {
            mSettings.onUpgrade(database, oldVersion, newVersion);
            mElements.onUpgrade(database, oldVersion, newVersion);
            mPrograms.onUpgrade(database, oldVersion, newVersion);
            mProgramSegments.onUpgrade(database, oldVersion, newVersion);
            mTemperatureStatistics.onUpgrade(database, oldVersion, newVersion);

            if (oldVersion != newVersion) {
                mSettings.update(database, new Pair<String, String>("DIRTY", Boolean.toString(true)));
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "onUpgrade(): failed to upgrade database", e);
            onCreate(database);
        }
    }

    /**
     * Adds every protocol constant whose value() is non-null, then the app's own settings: NEW
     * defaults to true, DIRTY and DISCONNECTED to false, CHANGE_COUNT to 0, plus the communication
     * protocol and the device network address.
     */
    private static Constants createConstants() {
        Log.d(TAG, "createConstants()");
        Constants result = new Constants();

        for (ElektrobockConstant elektrobockConstant : ElektrobockConstant.values()) {
            Constant constant = elektrobockConstant.value();
            if (constant != null) {
                result.put(constant);
            }
        }

        for (ThermostatPT32Constant thermostatPT32Constant : ThermostatPT32Constant.values()) {
            Constant constant = thermostatPT32Constant.value();
            if (constant != null) {
                result.put(constant);
            }
        }

        result.put(new BooleanConstant("NEW",
            true,
            false,
            false,
            false,
            "NEW"));
        result.put(new BooleanConstant("DIRTY",
            false,
            false,
            false,
            false,
            "DIRTY"));
        result.put(new BooleanConstant("DISCONNECTED",
            false,
            false,
            false,
            false,
            "DISCONNECTED"));
        result.put(new LongConstant("CHANGE_COUNT",
            0L,
            false,
            false,
            false,
            "CHANGE_COUNT"));
        result.put(new CommunicationProtocolConstant("COMMUNICATION_PROTOCOL",
            Settings.Default.COMMUNICATION_PROTOCOL,
            false,
            false,
            false,
            "COMMUNICATION_PROTOCOL"));
        result.put(new StringConstant("DEVICE_ETHERNET_ADDRESS",
            "192.168.39.254:4000",
            false,
            false,
            false,
            "DEVICE_ETHERNET_ADDRESS"));

        return result;
    }

    /**
     * If any day has no stored segments, the whole day list comes back null, so defaults are
     * inserted for the program, DIRTY is set to true, and the days are read again; if the inserts
     * fail, days can stay null.
     */
    private void loadProgramDays(Program program) {
        switch (program.type) {
            case TEMPERATURE:
                TemperatureProgram temperatureProgram = (TemperatureProgram) program;
                temperatureProgram.days = getTemperatureProgramDays(temperatureProgram.id);
                if (temperatureProgram.days == null) {
                    if (!createDefaultProgramDays(temperatureProgram.id, Program.Type.TEMPERATURE)) {
                        Log.e(TAG, "loadProgramDays(): failed to create default program");
                    } else {
                        // The flag is set only when the default segments were actually inserted.
                        setConstant("DIRTY", true);
                    }
                    temperatureProgram.days = getTemperatureProgramDays(temperatureProgram.id);
                }

                break;

            default:
                Log.e(TAG, "loadProgramDays(): unsupported program type: " + program.type);
                break;
        }
    }

    /**
     * Inserts DAYS_COUNT × SEGMENT_COUNT segments, each with the default time and temperature,
     * numbered by day and index from 0, all in one transaction; any failed insert or other
     * exception rolls back every insert and returns false.
     */
    private boolean createDefaultProgramDays(int program, Program.Type type) {
        Log.d(TAG, "createDefaultProgramDays(): program: " + program + ", type: " + type);

        boolean result = false;
        try {
            mDatabase.beginTransaction();

            switch (type) {
                case TEMPERATURE:
                    for (int day = 0; day < TemperatureProgram.DAYS_COUNT; day++) {
                        for (int index = 0; index < TemperatureProgram.SEGMENT_COUNT; index++) {
                            // default segment values as device codes
                            ProgramSegment segment = new ProgramSegment(
                                program,
                                day,
                                index,
                                TemperatureProgram.DEFAULT_TIME,
                                TemperatureProgram.DEFAULT_TEMPERATURE);

                            long inserted = mProgramSegments.insert(mDatabase, segment);
                            if (inserted == -1) {
                                throw new SQLiteException("failed to insert segment");
                            }
                        }
                    }
                    break;

                default:
                    Log.e(TAG, "createDefaultProgramDays(): unsupported program type: " + type);
                    // Returns before the transaction is marked successful; the finally block still
                    // ends it, so nothing is committed.
                    return result;
            }

            mDatabase.setTransactionSuccessful();

            result = true;
        } catch (Exception e) {
            Log.e(TAG, "createDefaultProgramDays(): failed to create default program days", e);
        } finally {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Builds one segment list per day in day order; a single empty day makes the whole result null
     * instead of a partial list.
     */
    private List<List<TemperatureProgram.Segment>> getTemperatureProgramDays(int program) {
        Log.d(TAG, "getTemperatureProgramDays(): program: " + program);

        List<List<TemperatureProgram.Segment>> result = new ArrayList<>();
        for (int day = 0; day < TemperatureProgram.DAYS_COUNT; day++) {
            List<TemperatureProgram.Segment> segments = getTemperatureProgramSegments(program, day);
            if (segments == null) {
                return null;
            }
            result.add(segments);
        }

        return result;
    }

    /**
     * Segments of one program and day are read in ascending _index order and wrapped as
     * TemperatureProgram.Segment objects; no rows yields null, not an empty list.
     */
    private List<TemperatureProgram.Segment> getTemperatureProgramSegments(int program, int day) {
        Log.d(TAG, "getTemperatureProgramSegments(): program: " + program + ", day: " + day);

        final String[] selectionArgs = new String[] {
            Integer.toString(program),
            Integer.toString(day) };
        final String[] selectionColumns = new String[] {
            "program",
            "day" };
        final String[] orderBy = new String[] { "_index" };
        final String[] direction = new String[] { "ASC" };

        List<ProgramSegment> segments = mProgramSegments.getAll(mDatabase, selectionColumns, selectionArgs, orderBy, direction);

        List<TemperatureProgram.Segment> result;
        if (segments.size() == 0) {
            Log.e(TAG, "getTemperatureProgramSegments(): failed to get temperature program segments,"
                + " program: " + program
                + " day: " + day);
            result = null;
        } else {
            result = new ArrayList<>(segments.size());
            for (ProgramSegment segment : segments) {
                result.add(new TemperatureProgram.Segment(segment));
            }
        }

        return result;
    }

    /**
     * Each segment's index is its position in the day's list, for example the third entry is
     * written with index 2; the write succeeds only if updateAll reports one row per segment.
     */
    private boolean setProgramSegments(Program program, int day) {
        Log.d(TAG, "setProgramSegments()");

        List<ProgramSegment> segments = new ArrayList<>();
        boolean result = false;

        switch (program.type) {
            case TEMPERATURE:
                // Casting is safe only because the switch has matched TEMPERATURE, and the day
                // list must contain this day.
                List<TemperatureProgram.Segment> temperatureSegments = ((TemperatureProgram) program).days.get(day);
                for (int index = 0; index < temperatureSegments.size(); index++) {
                    segments.add(new ProgramSegment(program.id, day, index, temperatureSegments.get(index)));
                }
                break;

            default:
                Log.e(TAG, "setProgramSegments(): unsupported program type: " + program.type);
                break;
        }

        try {
            // This transaction nests inside the one opened by setProgramWithDays, so a failure
            // here, caught and reported as false, also stops the outer transaction from
            // committing.
            mDatabase.beginTransaction();

            if (mProgramSegments.updateAll(mDatabase, segments) != segments.size()) {
                throw new SQLiteException("failed to update program segments");
            }

            mDatabase.setTransactionSuccessful();

            result = true;
        } catch (Exception e) {
            Log.e(TAG, "setProgramSegments(): failed to update program segments", e);
        } finally {
            mDatabase.endTransaction();
        }

        return result;
    }
}
