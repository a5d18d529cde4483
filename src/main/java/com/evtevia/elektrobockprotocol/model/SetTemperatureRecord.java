/*
 * Holds one set-point temperature as an integer in half-degree steps, together with its time in
 * epoch milliseconds.
 */
package com.evtevia.elektrobockprotocol.model;

import com.evtevia.utils.utils.DateUtils;

import java.util.Calendar;

public class SetTemperatureRecord {
    private static final String TAG = SetTemperatureRecord.class.getName();

    public int temperature;
    public long timestamp;

    public SetTemperatureRecord(int temperature, long timestamp) {
        this.temperature = temperature;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Halves the stored value for display, so 45 prints as 22.5°C.
        return "{ temperature: " + temperature * 0.5f + "\u00B0C, timestamp: " + DateUtils.formatCalendar(calendar, "yyy-MM-dd HH:mm") + " }";
    }
}
