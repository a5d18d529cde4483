/*
 * Decodes a temperature-history packet into TemperatureRecord objects. testData recognises it by
 * an 0xFE header, 0x23 markers at byte 7 and at the last byte, and a length field in bytes 1–3
 * equal to the array length plus 3. An 8-byte header is followed by 8-byte records, which
 * getRecords reads one by one through getRecord, up to getCount().
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.utils.utils.ByteArrayUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class TemperatureStatistics extends Command {

    public static final int REAL_TEMPERATURE_MASK = 0x7F;
    public static final int REAL_TEMPERATURE_NEGATIVE = 0x80;

    public int getCount() {
        // Shifting right by 3 and subtracting 1 gives the record count. For example, a field value
        // of 76 gives 76 >> 3 = 9, so there are 8 records.
        return (getUnsignedInt(1, 2, 3) >> 3) - 1;
    }

    public int getStoredCount() {
        return getUnsignedInt(4, 5, 6) >> 3;
    }

    public TemperatureRecord getRecord(int index) {
        // Record i starts at 8 + i * 8, so record 0 spans bytes 8–15 and record 2 spans bytes
        // 24–31. index must stay below getCount().
        final int offset = 8 + index * 8;

        int day = getByte(offset);
        int month = getByte(offset + 1);
        int year = getByte(offset + 2);
        int hour = getByte(offset + 3);
        int minute = getByte(offset + 4);

        // The year byte is an offset from 2000. GregorianCalendar builds the time in the default
        // time zone.
        long timestamp = new GregorianCalendar(2000 + year, month, day, hour, minute).getTimeInMillis();
        int setTemperature = getByte(offset + 5);

        // whole degrees with sign bit, tenths in the low nibble of the next byte
        float realTemperature = (float) (getByte(offset + 6) & REAL_TEMPERATURE_MASK) + (float) (getByte(offset + 7) & 0x0F) * 0.1f;
        // Example: byte 6 = 0x95 and byte 7 = 0x03 give 21 + 0.3 = 21.3. Because bit 0x80 is set,
        // the result becomes -21.3.
        if (hasFlag(offset + 6, REAL_TEMPERATURE_NEGATIVE)) {
            realTemperature = -realTemperature;
        }

        return new TemperatureRecord(realTemperature, setTemperature, timestamp);
    }

    public List<TemperatureRecord> getRecords() {
        int recordsCount = getCount();
        List<TemperatureRecord> records = new ArrayList<>(recordsCount);
        for (int i = 0; i < recordsCount; i++) {
            records.add(getRecord(i));
        }
        return records;
    }

    protected TemperatureStatistics(byte[] data) {
        this.data = data;
    }

    protected static boolean testData(byte[] data) {
        // Indices 0–7 are read before any length test, so the input needs at least 8 bytes.
        // Example: bytes 1–3 of 0x00 0x00 0x4C give 76, so the array must be 73 bytes long.
        int length = ((data[1]&0xFF)<<16) + ((data[2]&0xFF)<<8) + (data[3]&0xFF);

        return data[0] == (byte)0xFE && data[7] == 0x23 && data[data.length - 1] == 0x23 && data.length == length - 3;
    }

    @Override
    public String toString() {
        byte[] beginning = ByteArrayUtils.cut(data, 0, 16);
        // Math.max keeps the tail start at 0 for arrays shorter than 10 bytes.
        byte[] end = ByteArrayUtils.cut(data, Math.max(0, data.length - 10));
        return getClass().getSimpleName() + " (" + ByteArrayUtils.toString(beginning) + "..." + ByteArrayUtils.toString(end) + ")";
    }

    @Override
    public String toLog() {
        int recordsCount = getCount();
        // The first and last records are read only when the count is positive.
        return toString() + " {" + " count: " + recordsCount + ", storedCount: " + getStoredCount() + (recordsCount > 0 ? ", firstRecord: " + getRecord(0) + ", lastRecord: " + getRecord(recordsCount - 1) : "") + " }";
    }

    public static final Parcelable.Creator<TemperatureStatistics> CREATOR = new Parcelable.Creator<TemperatureStatistics>() {
        @Override
        public TemperatureStatistics createFromParcel(Parcel in) {
            return new TemperatureStatistics(in);
        }

        @Override
        public TemperatureStatistics[] newArray(int size) {
            return new TemperatureStatistics[size];
        }
    };

    private TemperatureStatistics(Parcel parcel) {
        super(parcel);
    }
}
