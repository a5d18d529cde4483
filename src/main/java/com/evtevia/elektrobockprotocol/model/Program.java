/*
 * Base for the three kinds of weekly schedule, holding type, id, name and a dirty flag. It adds
 * static helpers for names, time and temperature text, and day arithmetic over a week indexed 0
 * (Mon) to 6 (Sun). Subclasses supply sorting, copying a day and finding the next change.
 * Parcelling covers type, id and name in that order, and dirty is not parcelled.
 */
package com.evtevia.elektrobockprotocol.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.evtevia.elektrobockprotocol.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class Program implements Parcelable {
    private static final String TAG = Program.class.getName();

    public static final int DAYS_COUNT = 7;

    public static final int MAX_COUNT = 22;
    public static final int NONE = -1;

    public enum Type implements Parcelable {
        UNKNOWN,
        TEMPERATURE,
        SWITCHED_OUTPUT,
        PWH;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The ordinal ties the parcel to declaration order, and createFromParcel indexes
            // values() with it, so reordering the constants would decode the wrong type.
            out.writeInt(ordinal());
        }

        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
            @Override
            public Type createFromParcel(Parcel in) {
                return Type.values()[in.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };
    }

    public enum SortBy {
        ID(0),
        NAME(1),
        USE_COUNT(2);

        public static final SortBy DEFAULT = ID;

        private static final Map<Integer, SortBy> MAP = new HashMap<>();

        private int mValue;

        static {
            for (SortBy sortBy : values()) {
                MAP.put(sortBy.mValue, sortBy);
            }
        }

        /**
         * Unknown codes fall back to ID.
         */
        public static SortBy fromValue(int value) {
            SortBy sortBy = MAP.get(value);
            return sortBy == null ? DEFAULT : sortBy;
        }

        SortBy(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    public Type type;
    public int id;
    public String name;

    /**
     * Not parcelled: copies keep this flag, while programs read from a Parcel start clean.
     */
    public boolean dirty;

    /**
     * Ids are zero-based but shown one-based. Id 0 gives the label, two spaces and "1"; id 9 gives
     * one space and "10", so the shorter numbers line up.
     */
    public static String getDefaultName(Context context, int id) {
        return context.getText(R.string.default_program_name) +
            (id < 9 ? "  " : " ") + (id + 1);
    }

    public static String getDisplayName(Context context, Program program) {
        return (TextUtils.isEmpty(program.name)) ? getDefaultName(context, program.id) : program.name;
    }

    /**
     * Only programs 0 and 1 have an odd/even mode.
     */
    public static boolean hasOddEvenMode(int id) {
        return  id == 0 || id == 1;
    }

    /**
     * Only ids 9 to 21, the last 13 of the MAX_COUNT of 22, have a type.
     */
    public static boolean hasType(int id) {
        return id >= 9 && id <= 21;
    }

    /**
     * segmentTime counts ten-minute steps from midnight. For example, 45 gives 45/6 = 7 hours and
     * (45%6)*10 = 30 minutes, printed as "07:30". Digits follow the default locale.
     */
    public static String timeToString(int segmentTime) {
        return String.format(Locale.getDefault(), "%02d:%02d",
                segmentTime / 6, (segmentTime % 6) * 10);
    }

    public static String hoursToString(int hours) {
        return String.format(Locale.getDefault(), "%02d:00", hours);
    }

    /**
     * The value is in half degrees: 45 becomes "22.5°C" and 40 becomes "20.0°C".
     */
    public static String temperatureToString(int temperature) {
        return 0.5f * temperature + "°C";
    }

    public abstract void sortForCU();

    public abstract void sortForUI();

    public abstract void copyDay(int sourceDay, int destinationDay);

    public abstract Pair<Calendar, Object> getNextChange(Calendar calendar);

    /**
     * Any day outside 0 to 6 gives "??".
     */
    public static String dayName(int day) {
        String dayName = "??";
        switch (day) {
            case 0: dayName = "Mon"; break;
            case 1: dayName = "Tue"; break;
            case 2: dayName = "Wed"; break;
            case 3: dayName = "Thu"; break;
            case 4: dayName = "Fri"; break;
            case 5: dayName = "Sat"; break;
            case 6: dayName = "Sun"; break;
        }
        return dayName;
    }

    public Program(Type type, int id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
        dirty = false;
    }

    public Program(Program program) {
        type = program.type;
        id = program.id;
        name = program.name;
        dirty = program.dirty;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type.ordinal());
        out.writeInt(id);
        out.writeString(name);
    }

    /**
     * Adding DAYS_COUNT before subtracting keeps the result non-negative: day 0 gives (0+7-1)%7 =
     * 6, which is Sunday.
     */
    protected static int getPreviousDay(int day) {
        return (day + DAYS_COUNT - 1) % DAYS_COUNT;
    }

    /**
     * Wraps Sunday (6) round to Monday (0).
     */
    protected static int getNextDay(int day) {
        return (day + 1) % DAYS_COUNT;
    }

    /**
     * The type is restored by ordinal to match writeToParcel, and an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Program(Parcel parcel) {
        type = Type.values()[parcel.readInt()];
        id = parcel.readInt();
        name = parcel.readString();
        dirty = false;
    }
}
