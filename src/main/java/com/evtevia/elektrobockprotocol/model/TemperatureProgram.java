/*
 * Models a weekly heating schedule as seven day lists of six segments, each pairing a start slot
 * (ten-minute steps 0..143) with a target temperature in half-degree steps. The temperature at a
 * slot is that of the last segment starting at or before it, or the previous day's final
 * temperature when the day's first segment has not started yet. getCurrentTemperature and
 * getNextChange build on that rule, sortForUI and sortForCU reorder segments by time, and the
 * min/max setters pull every temperature inside a limit. Instances travel through Parcel with base
 * fields first and the day list after.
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

public class TemperatureProgram extends Program {
    public static final int MIN_TEMPERATURE = 6;    // 3 C
    public static final int MAX_TEMPERATURE = 78;   // 39 C
    /**
     * A fresh program has every segment at slot 143 with 40 (20 C), so every slot of the week
     * reads 40.
     */
    public static final int DEFAULT_TEMPERATURE = 40;   // 20 C

    public static final int MIN_TIME = 0;
    public static final int MAX_TIME = 143;
    public static final int DEFAULT_TIME = 143;

    public static final int SEGMENT_COUNT = 6;
    public static final int DAYS_COUNT = 7;

    private static final String TAG = TemperatureProgram.class.getName();

    public static final Parcelable.Creator<TemperatureProgram> CREATOR = new Parcelable.Creator<TemperatureProgram>() {
        public TemperatureProgram createFromParcel(Parcel in) {
            return new TemperatureProgram(in);
        }

        public TemperatureProgram[] newArray(int size) {
            return new TemperatureProgram[size];
        }
    };

    /**
     * Indexed by day 0..6 (Monday first, per the DAY_OF_WEEK mapping below), then by segment.
     */
    public List<List<Segment>> days;

    public TemperatureProgram(int id, String name) {
        super(Type.TEMPERATURE, id, name);

        days = new ArrayList<>();
        for(int day=0; day<DAYS_COUNT; day++) {
            List<Segment> segments = new ArrayList<>();
            for(int i=0; i<SEGMENT_COUNT; i++) {
                segments.add(new Segment(DEFAULT_TIME, DEFAULT_TEMPERATURE));
            }
            days.add(segments);
        }
    }

    /**
     * Keeps the caller's list itself, so later edits through either reference are seen by both.
     */
    public TemperatureProgram(int id, String name, List<List<Segment>> days) {
        super(Type.TEMPERATURE, id, name);

        this.days = days;
    }

    /**
     * Deep copy: new day lists and new Segment objects, so the copy and src can change
     * independently.
     */
    public TemperatureProgram(TemperatureProgram src) {
        super(src);

        days = new ArrayList<>();
        for(List<Segment> srcDay : src.days) {
            List<Segment> dstDay = new ArrayList<>();
            for(Segment srcSegment : srcDay) {
                dstDay.add(new Segment(srcSegment));
            }
            days.add(dstDay);
        }
    }

    /**
     * Raises any temperature below minTemperature to it, leaves higher ones alone, and sets dirty.
     */
    public void setMinTemperature(int minTemperature) {
        // adjust low temperatures
        for (List<Segment> day : days) {
            for (Segment segment : day) {
                segment.temperature = Math.max(segment.temperature, minTemperature);
            }
        }

        dirty = true;
    }

    /**
     * Lowers any temperature above maxTemperature to it, leaves lower ones alone, and sets dirty.
     */
    public void setMaxTemperature(int maxTemperature) {
        // adjust high temperatures
        for(List<Segment> day : days) {
            for(Segment segment : day) {
                segment.temperature = Math.min(segment.temperature, maxTemperature);
            }
        }

        dirty = true;
    }

    public Segment getSegment(int day, int segment) {
        return days.get(day).get(segment);
    }

    public int getTime(int day, int segment) {
        return days.get(day).get(segment).time;
    }

    public int getCurrentTemperature() {
        Calendar calendar = Calendar.getInstance();
        // Monday maps to 0 and Sunday to 6; 07:25 becomes slot 7*6 + 25/10 = 44.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int time = calendar.get(Calendar.HOUR_OF_DAY)*6 + calendar.get(Calendar.MINUTE)/10;
        return getTemperature(dayOfWeek, time);
    }

    /**
     * Expects segments sorted by time: the loop overwrites with each segment already started and
     * stops at the first later one. Trace: (36,40),(48,34) at slot 40 takes 40 from the first
     * segment and breaks at 48, returning 40 (20 C). Returns 0 and logs for a day outside 0..6.
     */
    public int getTemperature(int day, int tenMinutes) {
        int temperature = 0;

        if(day >=0 && day <= 6) {
            List<Segment> segments = days.get(day);
            if(segments.get(0).time <= tenMinutes) {
                for(Segment segment : segments) {
                    if(segment.time <= tenMinutes) {
                        temperature = segment.temperature;
                    } else {
                        break;
                    }
                }
            } else {
                // Before the day's first start the previous day's last temperature still holds;
                // getDayEndTemperature asks for slot 144, past every start.
                temperature = getDayEndTemperature(getPreviousDay(day));
            }
        } else {
            Log.e(TAG, "getTemperature(): invalid day: " + day);
        }

        return temperature;
    }

    public int getDayEndTemperature(int day) {
        return getTemperature(day, MAX_TIME + 1);
    }

    @Override
    public void copyDay(int srcDay, int dstDay) {
        // Replaces dstDay with copies of srcDay's segments so the days share no Segment objects,
        // then sets dirty.
        List<Segment> dstSegments = new ArrayList<>();
        List<Segment> srcSegments = days.get(srcDay);
        for(Segment segment : srcSegments) {
            dstSegments.add(new Segment(segment));
        }
        days.set(dstDay, dstSegments);

        dirty = true;
    }

    @Override
    public void sortForUI() {
        Log.d(TAG, "sortForUI()");
        for(List<Segment> segments : days) {
            // Collections.sort is stable, so segments sharing a time keep their order and
            // getTemperature then takes the later of them. Temperatures also go through
            // MathUtils.clamp with the legal range here, while sortForCU treats only times.
            Collections.sort(segments, Segment.TIME_COMPARATOR);
            for(Segment segment : segments) {
                segment.time = MathUtils.clamp(segment.time, MIN_TIME, MAX_TIME);
                segment.temperature = MathUtils.clamp(segment.temperature, MIN_TEMPERATURE, MAX_TEMPERATURE);
            }
        }
    }

    @Override
    public void sortForCU() {
        Log.d(TAG, "sortForCU()");
        for(List<Segment> segments : days) {
            Collections.sort(segments, Segment.TIME_COMPARATOR);
            for(Segment segment : segments) {
                segment.time = MathUtils.clamp(segment.time, MIN_TIME, MAX_TIME);
            }
        }
    }

    @Override
    public Pair<Calendar, Object> getNextChange(Calendar referenceTime) {
        // Finds the first segment starting after referenceTime's slot and returns its start with
        // its temperature, or null when days is null; among later segments with equal time, the
        // first one's temperature is reported.
        if(days != null) {
            int year = referenceTime.get(Calendar.YEAR);
            int month = referenceTime.get(Calendar.MONTH);
            int day = referenceTime.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = (referenceTime.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int time = referenceTime.get(Calendar.HOUR_OF_DAY)*6 + referenceTime.get(Calendar.MINUTE)/10;
            int nextTime = -1;
            // Only a starting value: whenever a result is returned, one of the branches below has
            // overwritten it.
            int newTemperature = DEFAULT_TEMPERATURE;
            List<Segment> segments = days.get(dayOfWeek);
            for(Segment segment : segments) {
                if(segment.time > time) {
                    nextTime = segment.time;
                    newTemperature = segment.temperature;
                    break;
                }
            }

            // No later start today: use the first segment of the day from getNextDay and add 144
            // slots, so Calendar.set gets an hour of 24 or more and the lenient calendar rolls the
            // date forward; slot 36 becomes 180, hour 30, which is 06:00 on the following date.
            if(nextTime == -1) {
                // get first segment on day+1
                dayOfWeek = getNextDay(dayOfWeek);
                Segment segment = getSegment(dayOfWeek, 0);
                nextTime = segment.time;
                nextTime += 24*6;
                newTemperature = segment.temperature;
            }

            Calendar nextCalendar = Calendar.getInstance();
            nextCalendar.set(year, month, day, nextTime/6, (nextTime%6)*10, 0);
            nextCalendar.set(Calendar.MILLISECOND, 0);

            return new Pair<>(nextCalendar, newTemperature);
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The nested lists are written through writeValue, so reading needs a class loader that
        // resolves Segment.
        dest.writeValue(days);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // Single-line text of id, name and each day's [time, temperature] pairs via timeToString
        // and temperatureToString.
        stringBuilder.append("{ id: ").append(id).append(", name: '").append(name).append("'");

        if(days != null) {
            stringBuilder.append(", days: ");
            for (int i = 0; i < days.size(); i++) {
                stringBuilder.append("[{ name: ").append(dayName(i)).append(", segments: ");
                List<Segment> segments = days.get(i);
                for (int j = 0; j < segments.size(); j++) {
                    Segment segment = segments.get(j);
                    stringBuilder.append("[").append(timeToString(segment.time)).append(", ")
                            .append(temperatureToString(segment.temperature)).append("]");
                    if (j != segments.size() - 1) {
                        stringBuilder.append(", ");
                    }
                }
                stringBuilder.append("]");
                if (i != days.size() - 1) {
                    stringBuilder.append(", ");
                }
            }
        }

        stringBuilder.append(" }");

        return stringBuilder.toString();
    }

    private TemperatureProgram(Parcel in) {
        super(in);

        // Unchecked cast: the element type rests on what writeToParcel wrote.
        days = (List<List<Segment>>)in.readValue(Segment.class.getClassLoader());
    }

    /**
     * A start slot and the temperature that holds from it; ordering uses time alone through the
     * shared TIME_COMPARATOR.
     */
    public static class Segment implements Parcelable, Comparable<Segment> {
        public int time;
        public int temperature;

        public static final TimeComparator TIME_COMPARATOR = new TimeComparator();

        public Segment(int time, int temperature) {
            this.time = time;
            this.temperature = temperature;
        }

        public Segment(Segment src) {
            time = src.time;
            temperature = src.temperature;
        }

        /**
         * Takes value1 as the start slot and value2 as the temperature.
         */
        public Segment(ProgramSegment src) {
            time = src.value1;
            temperature = src.value2;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Writes time then temperature; the Parcel constructor reads them back in that order.
         */
        public void writeToParcel(Parcel dest, int i) {
            dest.writeInt(time);
            dest.writeInt(temperature);
        }

        @Override
        public int compareTo(@NonNull Segment another) {
            return TIME_COMPARATOR.compare(this, another);
        }

        public static final Parcelable.Creator<Segment> CREATOR = new Parcelable.Creator<Segment>() {
            public Segment createFromParcel(Parcel in) {
                return new Segment(in);
            }

            public Segment[] newArray(int size) {
                return new Segment[size];
            }
        };

        private Segment(Parcel in) {
            time = in.readInt();
            temperature = in.readInt();
        }

        public static final class TimeComparator implements Comparator<Segment> {
            @Override
            public int compare(Segment lhs, Segment rhs) {
                return (lhs.time == rhs.time ? 0: (lhs.time < rhs.time ? -1 : 1));
            }
        }
    }
}
