/*
 * Holds one measured temperature as a float together with its time in epoch milliseconds, and
 * prints both as degrees Celsius with a formatted date.
 */
package com.evtevia.elektrobockprotocol.model;

import com.evtevia.utils.utils.DateUtils;

import java.util.Calendar;

public class RealTemperatureRecord {
    private static final String TAG = RealTemperatureRecord.class.getName();

    public float temperature;
    public long timestamp;

    public RealTemperatureRecord(float temperature, long timestamp) {
        this.temperature = temperature;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // The timestamp is read as milliseconds since the epoch and shown in the default time
        // zone.
        return "{ temperature: " + temperature + "\u00B0C, timestamp: " + DateUtils.formatCalendar(calendar, "yyy-MM-dd HH:mm") + " }";
    }
}
