/*
 * Formats a Calendar either with an explicit pattern or with the device's date format, and returns
 * null for a null calendar. Because it extends the platform DateUtils, the platform's static
 * helpers can still be called through this class.
 */
package com.evtevia.utils.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class DateUtils extends android.text.format.DateUtils {

    public static String formatCalendar(Calendar calendar, String format) {
        if (calendar == null)
            return null;
        return DateFormat.format(format, calendar).toString();
    }

    public static String formatCalendar(Calendar calendar, Context context) {
        if (calendar == null)
            return null;
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(calendar.getTime());
    }
}
