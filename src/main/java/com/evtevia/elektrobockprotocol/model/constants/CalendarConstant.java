/*
 * Stores a date as a Calendar and converts it to and from a year-month-day string through one
 * shared formatter. It does not decode device replies itself: valueFromCommand always throws. A
 * subclass must therefore supply that conversion.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarConstant extends Constant implements Parcelable {

    public static final Parcelable.Creator<CalendarConstant> CREATOR = new Parcelable.Creator<CalendarConstant>() {
        @Override
        public CalendarConstant createFromParcel(Parcel source) {
            // Unparcelling always produces a MaintenanceDateConstant, so a parcelled
            // CalendarConstant comes back as that subclass.
            return new MaintenanceDateConstant(source);
        }

        @Override
        public CalendarConstant[] newArray(int size) {
            return new CalendarConstant[size];
        }
    };

    private static final String TAG = CalendarConstant.class.getName();

    /**
     * The formatter is shared by all instances and uses the default locale.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());

    /**
     * Builds an instance with no id, value or default, marked virtual and neither readable nor
     * writable.
     */
    public CalendarConstant() {
        // dummy
        super(null, null, false, false, true, null);
    }

    public CalendarConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
                            String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        throw new UnsupportedOperationException("CalendarConstant is abstract");
    }

    @Override
    public Object valueFromString(String s) {
        Object value;
        try {
            // The new Calendar starts at the current time and is then set to the parsed date at
            // midnight in the default time zone.
            Calendar calendar = Calendar.getInstance();
            value = calendar;
            calendar.setTime(FORMATTER.parse(s));
        } catch (ParseException e) {
            Log.e(TAG, "valueFromString(): failed to parse calendar", e);
            value = this.defaultValue;
        }
        return value;
    }

    @Override
    public String valueToString(Object value) {
        Calendar calendar = (Calendar)value;
        // A null calendar yields a null string rather than throwing.
        return calendar != null ? FORMATTER.format(calendar.getTime()) : null;
    }

    protected CalendarConstant(Parcel source) {
        super(source);
    }
}
