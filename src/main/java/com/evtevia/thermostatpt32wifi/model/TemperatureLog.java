/*
 * Resamples a raw temperature log onto a fixed time grid for graphing. The constructor and setLog
 * copy the records, set the grid step to at least 120000, and rebuild two filtered lists that the
 * getters and point lookups then read. Each grid slot averages the raw records within half a step
 * of it and clamps the result. Extra points are added where real temperature moves to or from the
 * floor value 2, so the line shows a vertical step. The first and last records set the time range,
 * so records are expected in timestamp order.
 */
package com.evtevia.thermostatpt32wifi.model;

import android.support.annotation.Nullable;

import com.evtevia.elektrobockprotocol.model.RealTemperatureRecord;
import com.evtevia.elektrobockprotocol.model.SetTemperatureRecord;
import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * class store thermostat temperature log
 */

public class TemperatureLog {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.model.TemperatureLog";

    /**
     * Raw records in the given order; only the first and last set the grid range.
     */
    private List<TemperatureRecord> mLog;
    private List<RealTemperatureRecord> mFilteredRealTemperatures;
    private List<SetTemperatureRecord> mFilteredSetTemperatures;
    private int mInterval;

    public TemperatureLog(@Nullable List<TemperatureRecord> log,
            int interval) {

        mLog = new ArrayList<>();
        // Raising small values keeps the grid step positive, so the filtering loop advances and
        // never divides by zero; e.g. 60000 becomes 120000.
        mInterval = Math.max(120000, interval);
        mFilteredRealTemperatures = new ArrayList<>();
        mFilteredSetTemperatures = new ArrayList<>();

        // A null log leaves both filtered lists empty.
        if (log != null)
            mLog.addAll(log);

        filterLogRecords();
    }

    public void setLog(@Nullable List<TemperatureRecord> log, int interval) {

        Log.d(TAG, "setLog()");

        mLog.clear();
        mInterval = Math.max(120000, interval);

        if (log != null)
            mLog.addAll(log);

        filterLogRecords();
    }

    /**
     * Returns the internal list itself; setLog clears and refills it in place, so holders of this
     * reference see the new data.
     */
    public List<RealTemperatureRecord> getFilteredRealTemperatures() {

        return mFilteredRealTemperatures;
    }

    public List<SetTemperatureRecord> getFilteredSetTemperatures() {

        return mFilteredSetTemperatures;
    }

    /**
     * Scans for the first filtered point strictly within half a step of the timestamp, returning 0
     * if none. With step 120000 and points at 0 and 120000, a query at 60000 matches neither and
     * gives 0. At a step timestamp, the earlier duplicate (the previous value) wins.
     */
    public float getRealTemperature(long timestamp) {

        Log.d(TAG, "getRealTemperature()");

        float temperature = 0f;

        if (!mFilteredRealTemperatures.isEmpty()) {
            for (RealTemperatureRecord record : mFilteredRealTemperatures) {
                if (Math.abs(record.timestamp - timestamp) < mInterval / 2) {
                    temperature = record.temperature;
                    break;
                }
            }
        }

        return temperature;
    }

    /**
     * Same lookup for set temperatures; the value is returned in stored units, not halved.
     */
    public int getSetTemperature(long timestamp) {

        Log.d(TAG, "getSetTemperature()");

        int temperature = 0;

        if (!mFilteredSetTemperatures.isEmpty()) {
            for (SetTemperatureRecord record : mFilteredSetTemperatures) {
                if (Math.abs(record.timestamp - timestamp) < mInterval / 2) {
                    temperature = record.temperature;
                    break;
                }
            }
        }

        return temperature;
    }

    /**
     * Counts whole spans of the given size between the first and last raw records, truncating. A
     * 300000 span with interval 120000 gives 2, an empty log gives 0, and an interval of 0 throws
     * ArithmeticException.
     */
    public int getNumIntervals(int interval) {

        Log.d(TAG, "getNumIntervals()");

        int intervals = 0;
        if (!mLog.isEmpty()) {
            long startTimestamp = mLog.get(0).getTimestamp();
            long stopTimestamp = mLog.get(mLog.size() - 1).getTimestamp();
            intervals = (int) ((stopTimestamp - startTimestamp) / interval);
        }

        return intervals;
    }

    private void filterLogRecords() {

        Log.d(TAG, "filterLogRecords()");

        mFilteredRealTemperatures.clear();
        mFilteredSetTemperatures.clear();

        if (!mLog.isEmpty()) {

            TemperatureRecord firstRecord = mLog.get(0);
            TemperatureRecord lastRecord = mLog.get(mLog.size() - 1);

            // Rounds down to the grid, then up if more than half a step past it. With step 120000,
            // a first time of 130000 gives 120000, while 190000 gives 240000.
            long timestamp = firstRecord.getTimestamp() / mInterval * mInterval;
            if (timestamp + mInterval / 2 < firstRecord.getTimestamp())
                timestamp += mInterval;

            // The end slot is rounded the same way, so the loop includes the slot nearest the last
            // record.
            long stopTimestamp = lastRecord.getTimestamp() / mInterval * mInterval;
            if (stopTimestamp + mInterval / 2 < lastRecord.getTimestamp())
                stopTimestamp += mInterval;

            // One segment list is reused across slots and cleared at the start of each.
            for (List<TemperatureRecord> segment = new ArrayList<>();
                 timestamp <= stopTimestamp; timestamp+= mInterval) {

                // filter all temperature records within half an interval before and after timestamp
                long periodStart = timestamp - mInterval / 2;
                // The window is half-open, so a record exactly on a boundary belongs only to the
                // later slot.
                long periodStop = timestamp + mInterval / 2;
                segment.clear();
                for (TemperatureRecord record : mLog) {
                    if (record.getTimestamp() >= periodStart &&
                            record.getTimestamp() < periodStop)
                        segment.add(record);
                }

                // calculate mean value of real and set temperatures from filtered records
                float realTemperature = 0f;
                int setTemperature = 0;
                for (TemperatureRecord record : segment) {
                    realTemperature += record.getRealTemperature();
                    setTemperature += record.getSetTemperature();
                }
                // An empty slot divides zero by 1, giving 0, which the clamp raises to the floor
                // values 2 and 4. Set temperatures use integer division, so readings of 43 and 44
                // average to 43.
                realTemperature /= Math.max(1, segment.size());
                setTemperature /= Math.max(1, segment.size());

                // clamp temperatures to valid range
                realTemperature = Math.min(Math.max(realTemperature, 2f), 39f);
                // The range 4 to 78 matches 2 to 39 once set values are halved for plotting.
                setTemperature = Math.min(Math.max(setTemperature, 4), 78);

                // create new step in real temperature graph
                if (!mFilteredRealTemperatures.isEmpty()) {

                    RealTemperatureRecord previousRecord =
                            mFilteredRealTemperatures.get(mFilteredRealTemperatures.size() - 1);

                    // On a drop to the floor, repeats the previous value at this timestamp, so
                    // 21.5 then 2 yields (t,21.5),(t,2): a vertical fall rather than a slope.
                    if (previousRecord.temperature > 2f &&
                            realTemperature == 2f)
                        mFilteredRealTemperatures.add(new RealTemperatureRecord(
                                previousRecord.temperature, timestamp));

                    // On a rise from the floor, adds (t,2) before (t,value), giving a vertical
                    // rise.
                    if (previousRecord.temperature == 2f &&
                            realTemperature > 2f)
                        mFilteredRealTemperatures.add(new RealTemperatureRecord(
                                previousRecord.temperature, timestamp));
                }

                mFilteredRealTemperatures.add(
                        new RealTemperatureRecord(realTemperature, timestamp));
                // Set temperatures get exactly one point per slot, with no step points.
                mFilteredSetTemperatures.add(
                        new SetTemperatureRecord(setTemperature, timestamp));
            }
        }
    }
}
