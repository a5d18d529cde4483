/*
 * Holds a maintenance date that the device keeps as three separate constants, "RD", "RM" and "RR",
 * for day, month and year. Reading sends three get commands and folds each reply into one
 * Calendar, setting only the field named by that reply's id. Writing splits the Calendar back into
 * three set commands. The year travels as an offset from 2000, so 2025 is sent as 25, and a reply
 * of 25 becomes 2025. String parsing and printing come from the CalendarConstant base.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;

import java.util.Calendar;

public class MaintenanceDateConstant extends CalendarConstant implements Parcelable {
    private final static String TAG = MaintenanceDateConstant.class.getCanonicalName();

    public static final Parcelable.Creator<MaintenanceDateConstant> CREATOR = new Parcelable.Creator<MaintenanceDateConstant>() {
        @Override
        public MaintenanceDateConstant createFromParcel(final Parcel in) {
            return new MaintenanceDateConstant(in);
        }

        @Override
        public MaintenanceDateConstant[] newArray(final int size) {
            return new MaintenanceDateConstant[size];
        }
    };

    public MaintenanceDateConstant(final String id, final Object defaultValue, final boolean needSet, final boolean isConfigurable, final boolean isCombined, final String storeId) {
        super(id, defaultValue, needSet, isConfigurable, isCombined, storeId);
    }

    @Override
    public Object valueFromCommand(final Command command, final Object value) {
        final com.evtevia.elektrobockprotocol.commands.Constant constantCommand = (com.evtevia.elektrobockprotocol.commands.Constant) command;
        Calendar calendar = ((Calendar) value);
        // Before any date exists, replies go into a fresh calendar set one year ahead of now, with
        // seconds and milliseconds zeroed. A field not yet received keeps that default.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.YEAR, 1);
        }
        final int val = constantCommand.getValue();
        // The second character of the reply id picks the field, so "RD", "RM" and "RR" map to 'D',
        // 'M' and 'R'. Any other id returns the calendar unchanged.
        switch (constantCommand.getId().getBytes()[1]) {
            case 'D':
                calendar.set(Calendar.DAY_OF_MONTH, val);
                break;
            case 'M':
                // The raw value goes straight into the zero-based Calendar.MONTH. toSetCommands
                // sends that same field back, so both directions use the same numbering.
                calendar.set(Calendar.MONTH, val);
                break;
            case 'R':
                calendar.set(Calendar.YEAR, val + 2000);
                break;
        }
        return calendar;
    }

    @Override
    public Command[] toGetCommands() {
        return new Command[]{
                mCommandFactory.createGetConstant("RD"),
                mCommandFactory.createGetConstant("RM"),
                mCommandFactory.createGetConstant("RR"),
        };
    }

    @Override
    public Command[] toSetCommands() {
        final Calendar calendar = (Calendar) value;
        // With no date set, the device receives day 0, month 0 and year offset 0.
        final int day = calendar != null ? calendar.get(Calendar.DAY_OF_MONTH) : 0;
        final int month = calendar != null ? calendar.get(Calendar.MONTH) : 0;
        final int year = calendar != null ? calendar.get(Calendar.YEAR) : 2000;
        return new Command[] {
                mCommandFactory.createSetConstant("RD", day),
                mCommandFactory.createSetConstant("RM", month),
                mCommandFactory.createSetConstant("RR", year - 2000),
        };
    }

    protected MaintenanceDateConstant(Parcel in) {
        super(in);
    }
}
