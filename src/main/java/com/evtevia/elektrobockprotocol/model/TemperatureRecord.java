/*
 * Holds one sample pairing a measured temperature (float) with a set temperature (int) at one
 * timestamp; the two record getters split it into separate records sharing that timestamp, and
 * toString prints those records.
 */
package com.evtevia.elektrobockprotocol.model;

public class TemperatureRecord {

    private static final String TAG = TemperatureRecord.class.getName();

    private float mRealTemperature;
    private int mSetTemperature;
    private long mTimestamp;

    public TemperatureRecord(float realTemperature, int setTemperature, long timestamp) {
        mRealTemperature = realTemperature;
        mSetTemperature = setTemperature;
        mTimestamp = timestamp;
    }

    public float getRealTemperature() {
        return mRealTemperature;
    }

    public int getSetTemperature() {
        return mSetTemperature;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Builds a new record on every call; nothing is cached.
     */
    public RealTemperatureRecord getRealTemperatureRecord() {
        return new RealTemperatureRecord(mRealTemperature, mTimestamp);
    }

    public SetTemperatureRecord getSetTemperatureRecord() {
        return new SetTemperatureRecord(mSetTemperature, mTimestamp);
    }

    @Override
    public String toString() {
        return "{" +
                "setTemperature: " + getSetTemperatureRecord() +
                ", realTemperature: " + getRealTemperatureRecord() + " }";
    }
}
