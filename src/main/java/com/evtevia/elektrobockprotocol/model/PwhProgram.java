/*
 * Models a weekly heating schedule as seven day lists, each holding segments with a whole-hour
 * start, a whole-hour end and a temperature, all kept in the public days field that every method
 * reads and edits directly. The temperature-limit setters and copyDay change segments in place and
 * set the inherited dirty flag. sortForUI and sortForCU each reorder and bound every day.
 * getTemperature, getCurrentTemperature and getNextChange look values up and expect each day
 * sorted by start time, since their scans stop at the first segment that starts later. The Parcel
 * code writes and reads the base fields first and then the day lists, in matching order.
 */
package com.evtevia.elektrobockprotocol.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PwhProgram extends Program {
    private static final String TAG = PwhProgram.class.getName();

    public static final int ID = 21;
    public static final int MIN_TEMPERATURE = 10;
    public static final int MAX_TEMPERATURE = 170;
    public static final int OFF_TEMPERATURE = 0;
    public static final int DEFAULT_TEMPERATURE = 100;
    public static final int SEGMENT_COUNT = 3;
    public static final int DAYS_COUNT = 7;
    public static final int MIN_TIME = 0;
    /**
     * Times are whole hours, and 24 marks the end of the day; in sortForUI it also marks a day
     * with no active segment.
     */
    public static final int MAX_TIME = 24;
    public static final int DEFAULT_START_TIME = 0;
    public static final int DEFAULT_END_TIME = 0;

    public static final Parcelable.Creator<PwhProgram> CREATOR =
            new Parcelable.Creator<PwhProgram>() {
                @Override
                public PwhProgram createFromParcel(Parcel source) {
                    return new PwhProgram(source);
                }

                @Override
                public PwhProgram[] newArray(int size) {
                    return new PwhProgram[size];
                }
            };

    /**
     * The outer index is the weekday, 0 for Monday through 6 for Sunday, as mapped in
     * getCurrentTemperature; each inner list holds that day's segments.
     */
    public List<List<Segment>> days;

    /**
     * Builds DAYS_COUNT days of SEGMENT_COUNT segments, each running from hour 0 to hour 0 at
     * DEFAULT_TEMPERATURE, so no hour is covered until the segments are edited.
     */
    public PwhProgram(int addr, String name) {
        super(Type.PWH, addr, name);
        days = new ArrayList<>();
        for (int i = 0; i < DAYS_COUNT; i++) {
            List<Segment> segments = new ArrayList<>();
            for (int j = 0; j < SEGMENT_COUNT; j++) {
                segments.add(new Segment(DEFAULT_START_TIME, DEFAULT_END_TIME, DEFAULT_TEMPERATURE));
            }
            days.add(segments);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes made through either
     * reference are shared.
     */
    public PwhProgram(int addr, String name, List<List<Segment>> days) {
        super(Type.PWH, addr, name);
        this.days = days;
    }

    /**
     * Copies each segment, so edits to the new program never reach the other one.
     */
    public PwhProgram(PwhProgram other) {
        super(other);
        days = new ArrayList<>();
        for (List<Segment> dayItem : other.days) {
            List<Segment> dayNew = new ArrayList<>();
            for (Segment segment : dayItem) {
                dayNew.add(new Segment(segment));
            }
            days.add(dayNew);
        }
    }

    /**
     * Raises every segment below the given value up to it; segments already above it stay
     * unchanged.
     */
    public void setMinTemperature(int temperature) {
        for (List<Segment> day : days) {
            for (Segment segment : day) {
                segment.temperature = Math.max(segment.temperature, temperature);
            }
        }
        dirty = true;
    }

    /**
     * Lowers every segment above the given value down to it; segments already below it stay
     * unchanged.
     */
    public void setMaxTemperature(int temperature) {
        for (List<Segment> day : days) {
            for (Segment segment : day) {
                segment.temperature = Math.min(segment.temperature, temperature);
            }
        }
        dirty = true;
    }

    /**
     * Indexes by weekday and then by position in that day's list; an index out of range throws
     * from List.get.
     */
    public Segment getSegment(int day, int segment) {
        return days.get(day).get(segment);
    }

    public int getStartTime(int day, int segment) {
        return days.get(day).get(segment).startTime;
    }

    public int getEndTime(int day, int segment) {
        return days.get(day).get(segment).endTime;
    }

    public int getCurrentTemperature() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers Sunday as 1 and Monday as 2, so adding 5 modulo 7 maps Monday to (2 +
        // 5) % 7 = 0 and Sunday to (1 + 5) % 7 = 6.
        int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int time = calendar.get(Calendar.HOUR_OF_DAY);
        return getTemperature(day, time);
    }

    /**
     * Returns the temperature of the first segment that covers the hour (it starts at or before
     * the hour and ends after it), or 0 when none does or the day is out of range. With segments
     * 6-8 at 120 and 16-22 at 100, hour 7 gives 120, while hour 12 reaches the segment starting at
     * 16 and stops with 0.
     */
    public int getTemperature(int day, int time) {
        int temperature = 0;
        if (day < 0 || day > 6) {
            Log.e(TAG, "getTemperature(): invalid day: " + day);
        } else {
            List<Segment> segments = days.get(day);
            for (Segment segment : segments) {
                // Stopping here relies on the segments being ordered by start time.
                if (segment.startTime > time) {
                    break;
                }
                if (segment.endTime > time) {
                    temperature = segment.temperature;
                    break;
                }
            }
        }
        return temperature;
    }

    @Override
    public void copyDay(int from, int to) {
        // Copies the segments rather than sharing them, so later edits to one day leave the other
        // day alone.
        List<Segment> segments = new ArrayList<>();
        for (Segment segment : days.get(from)) {
            segments.add(new Segment(segment));
        }
        days.set(to, segments);
        dirty = true;
    }

    @Override
    public void sortForUI() {
        Log.d(TAG, "sortForUI()");
        for (List<Segment> list : days) {
            // Orders the day by start time only.
            Collections.sort(list, Segment.TIME_COMPARATOR);
            //adjust start time and end times
            for (Segment segment : list) {
                // MathUtils.clamp gets bounds 0..24 for the start and then bounds from the new
                // start up to 24 for the end, so each segment ends no earlier than it starts.
                // Temperatures get bounds 10..170, which lifts a temperature of 0 to 10.
                segment.startTime = MathUtils.clamp(segment.startTime, MIN_TIME, MAX_TIME);
                segment.endTime = MathUtils.clamp(segment.endTime, segment.startTime, MAX_TIME);
                segment.temperature =
                        MathUtils.clamp(segment.temperature, MIN_TEMPERATURE, MAX_TEMPERATURE);
            }
            //check if all times are equal zero
            boolean allZeros = true;
            for (Segment segment : list) {
                if (segment.startTime > 0 || segment.endTime > 0) {
                    allZeros = false;
                    break;
                }
            }
            //if day has no segments, should be disabled
            if (allZeros) {
                for (Segment segment : list) {
                    segment.startTime = MAX_TIME;
                    segment.endTime = MAX_TIME;
                }
            }
        }
    }

    @Override
    public void sortForCU() {
        Log.d(TAG, "sortForCU()");
        for (List<Segment> list : days) {
            Collections.sort(list, Segment.TIME_COMPARATOR);
            //adjust start time and end times
            for (Segment segment : list) {
                segment.startTime = MathUtils.clamp(segment.startTime, MIN_TIME, MAX_TIME);
                segment.endTime = MathUtils.clamp(segment.endTime, segment.startTime, MAX_TIME);
            }
        }
    }

    @Override
    public Pair<Calendar, Object> getNextChange(Calendar date) {
        if (days == null) {
            return null;
        }
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        int currWeekday = (date.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int currTime = date.get(Calendar.HOUR_OF_DAY);
        int time = -1;
        int temperature = 0;
        // If a later segment starts, the change happens at its start. Otherwise the first segment
        // still running changes at its end, and getTemperature gives the temperature at that hour:
        // a segment beginning exactly then, or 0.
        for (Segment segment : days.get(currWeekday)) {
            if (segment.startTime > currTime) {
                time = segment.startTime;
                temperature = segment.temperature;
                break;
            }
            if (segment.endTime > currTime) {
                time = segment.endTime;
                temperature = getTemperature(currWeekday, time);
                break;
            }
        }
        // With nothing left today, takes the first segment of the weekday returned by getNextDay
        // and adds 24 hours. A start of 6 gives hour 30, which the lenient default Calendar rolls
        // into 06:00 of the following date.
        if (time == -1) {
            int nextWeekday = getNextDay(currWeekday);
            Segment segment = getSegment(nextWeekday, 0);
            time = segment.startTime + 24;
            temperature = segment.temperature;
        }
        Calendar nextChange = Calendar.getInstance();
        nextChange.set(year, month, day, time, 0);
        nextChange.set(Calendar.MILLISECOND, 0);
        return new Pair<>(nextChange, temperature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue stores the nested lists generically; the private Parcel constructor reads
        // them back after the base fields, in the same order.
        dest.writeValue(days);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Prints each day by index through dayName, and each segment as start:00, end:00 and its
        // formatted temperature.
        buffer.append("{ id: ").append(id).append(", name: '").append(name);
        if (days != null) {
            buffer.append(", days: [\n");
            for (int i = 0; i < days.size(); i++) {
                buffer.append("  { name: ").append(dayName(i)).append("', segments: [");
                List<Segment> segments = days.get(i);
                for (int j = 0; j < segments.size(); j++) {
                    Segment segment = segments.get(j);
                    buffer.append("[").append(segment.startTime).append(":00").append(", ")
                            .append(segment.endTime).append(":00").append(", ")
                            .append(temperatureToString(segment.temperature)).append("]");
                    if (j < segments.size() - 1) {
                        buffer.append(", ");
                    }
                }
                buffer.append("] }");
                if (i != days.size() - 1) {
                    buffer.append(",\n");
                } else {
                    buffer.append("\n");
                }
            }
        }
        buffer.append(" }");
        return buffer.toString();
    }

    @SuppressWarnings("unchecked")
    private PwhProgram(Parcel in) {
        super(in);
        // Passing Segment's class loader lets readValue rebuild the Segment objects inside the
        // lists.
        days = (List<List<Segment>>) in.readValue(Segment.class.getClassLoader());
    }

    /**
     * One scheduled period, with a whole-hour start, a whole-hour end and a temperature; sorting
     * compares start times only.
     */
    public static class Segment implements Parcelable, Comparable<Segment> {
        public static final Segment.TimeComparator TIME_COMPARATOR = new Segment.TimeComparator();

        public int startTime;
        public int endTime;

        public int temperature;

        public Segment(int startTime, int endTime, int temperature) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.temperature = temperature;
        }

        public Segment(Segment other) {
            startTime = other.startTime;
            endTime = other.endTime;
            temperature = other.temperature;
        }

        /**
         * Takes the start, end and temperature from value1, value2 and value3, in that order.
         */
        public Segment(ProgramSegment other) {
            startTime = other.value1;
            endTime = other.value2;
            temperature = other.value3;
        }

        public static final Parcelable.Creator<Segment> CREATOR =
                new Creator<Segment>() {
                    @Override
                    public Segment createFromParcel(Parcel source) {
                        return new Segment(source);
                    }

                    @Override
                    public Segment[] newArray(int size) {
                        return new Segment[size];
                    }
                };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the order read by the Parcel constructor below.
            dest.writeInt(startTime);
            dest.writeInt(endTime);
            dest.writeInt(temperature);
        }

        @Override
        public int compareTo(@NonNull Segment another) {
            return TIME_COMPARATOR.compare(this, another);
        }

        private Segment(Parcel in) {
            startTime = in.readInt();
            endTime = in.readInt();
            temperature = in.readInt();
        }

        public static final class TimeComparator implements Comparator<Segment> {
            @Override
            public int compare(Segment lvalue, Segment rvalue) {
                // Segments with equal starts compare as 0, so Collections.sort, which is stable,
                // keeps them in their existing order.
                return (lvalue.startTime == rvalue.startTime)
                        ? 0
                        : (lvalue.startTime < rvalue.startTime ? -1 : 1);
            }
        }
    }
}
