/*
 * Builds a frame that sets the holiday mode's end time and temperature, with one byte per field
 * after the leading 0xe.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.HolidayMode;

import java.util.Calendar;

public class SetHolidayMode extends Command{

    public SetHolidayMode(int temperature, Calendar endDate){
        super(26);

        // no end date: an hour in the past turns the holiday mode off
        if(endDate == null) {
            endDate = Calendar.getInstance();
            endDate.add(Calendar.HOUR, -1);
        }

        // Calendar fields are sent raw except the year, which is an offset from 2000. MONTH stays
        // zero-based, so January is 0, and HOUR_OF_DAY gives 0 to 23.
        int year = endDate.get(Calendar.YEAR) - 2000;
        int month = endDate.get(Calendar.MONTH);
        int day = endDate.get(Calendar.DAY_OF_MONTH);
        int hour = endDate.get(Calendar.HOUR_OF_DAY);
        int minute = endDate.get(Calendar.MINUTE);

        // Each value keeps only its low byte, so a temperature above 255 wraps around.
        data = new byte[]{0xe, (byte) (year & 0x000000ff), (byte) (month & 0x000000ff), (byte) (day & 0x000000ff), (byte) (hour & 0x000000ff), (byte) (minute & 0x000000ff), (byte) (temperature & 0x000000ff)};
    }

    public SetHolidayMode(HolidayMode holidayMode){
        // A disabled holiday mode ignores its stored end date and takes the null path in the main
        // constructor.
        this(holidayMode.temperature, holidayMode.enabled ? holidayMode.endDate : null);
    }

    @Override
    public Command createResponse(byte[] data) {
        return Confirm.testData(data) ? new Confirm(data) : super.createResponse(data);
    }

    public static final Parcelable.Creator<SetHolidayMode> CREATOR = new Parcelable.Creator<SetHolidayMode>() {
        @Override
        public SetHolidayMode createFromParcel(Parcel in) {
            return new SetHolidayMode(in);
        }

        @Override
        public SetHolidayMode[] newArray(int size) {
            return new SetHolidayMode[size];
        }
    };

    private SetHolidayMode(Parcel in) {
        super(in);
    }
}
