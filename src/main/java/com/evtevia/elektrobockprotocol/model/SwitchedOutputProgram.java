/*
 * Models a weekly on/off schedule for a switched output as seven day lists (Monday at index 0
 * through Sunday at 6, per the DAY_OF_WEEK mapping used below) of six segments, each holding an on
 * edge and an off edge in ten-minute slots 0..143. getState replays a day's edges in order up to a
 * slot, and takes the previous day's end state when the first edge is still ahead.
 * getStateChanges, getCurrentState and getNextChange are all built on getState. sortForUI and
 * sortForCU normalise each day through sortDaySegments into two layouts: unused edges parked at
 * MAX_TIME, or pulled down to the last used time.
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
import java.util.GregorianCalendar;
import java.util.List;

public class SwitchedOutputProgram extends Program {
    /**
     * Slot bounds: 0 is 00:00-00:10 and 143 is 23:50-00:00, so a day has 144 slots; an edge at
     * MAX_TIME is also how isDayUsed and sortDaySegments recognise an unused edge.
     */
    public static final int MIN_TIME = 0;
    public static final int MAX_TIME = 143;
    /**
     * A segment with both edges at 143 counts as unused, so a freshly built program has no active
     * switching on any day.
     */
    public static final int DEFAULT_ON_TIME = 143;
    public static final int DEFAULT_OFF_TIME = MAX_TIME;

    public static final int SEGMENT_COUNT = 6;
    public static final int DAYS_COUNT = 7;

    private static final String TAG = SwitchedOutputProgram.class.getName();

    public static final Parcelable.Creator<SwitchedOutputProgram> CREATOR = new Parcelable.Creator<SwitchedOutputProgram>() {
        public SwitchedOutputProgram createFromParcel(Parcel in) {
            return new SwitchedOutputProgram(in);
        }

        public SwitchedOutputProgram[] newArray(int size) {
            return new SwitchedOutputProgram[size];
        }
    };

    /**
     * Indexed first by day (0..6), then by segment; the constructors below build seven lists of
     * six, but a list passed in or read from a Parcel is taken as it comes.
     */
    public List<List<Segment>> days;

    public SwitchedOutputProgram(int id, String name) {
        super(Type.SWITCHED_OUTPUT, id, name);

        days = new ArrayList<>();
        for(int day=0; day<DAYS_COUNT; day++) {
            List<Segment> segments = new ArrayList<>();
            for(int i=0; i<SEGMENT_COUNT; i++) {
                segments.add(new Segment(DEFAULT_ON_TIME, DEFAULT_OFF_TIME));
            }
            days.add(segments);
        }
    }

    /**
     * Keeps the caller's list itself rather than copying it, so later edits through either
     * reference are seen by both.
     */
    public SwitchedOutputProgram(int id, String name, List<List<Segment>> days) {
        super(Type.SWITCHED_OUTPUT, id, name);

        this.days = days;
    }

    /**
     * Deep copy: every day list and every Segment is new, so editing the copy leaves src
     * untouched.
     */
    public SwitchedOutputProgram(SwitchedOutputProgram src) {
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

    // test use only!
    public SwitchedOutputProgram(int[][] _days) {
        super(Type.SWITCHED_OUTPUT, 0, "test");

        days = new ArrayList<>();
        for(int[] _day : _days) {
            List<Segment> segments = new ArrayList<>();
            // Each row is read as on/off pairs, so {10, 20, 30} gives one segment (10, 20) and a
            // trailing odd value is dropped.
            for(int i=0; i<_day.length>>1; i++) {
                segments.add(new Segment(_day[i*2], _day[i*2 + 1]));
            }
            days.add(segments);
        }
    }

    /**
     * Out-of-range day or segment indices throw from List.get; no range check happens here.
     */
    public Segment getSegment(int day, int segment) {
        return days.get(day).get(segment);
    }

    public int getOnTime(int day, int segment) {
        return days.get(day).get(segment).onTime;
    }

    public int getOffTime(int day, int segment) {
        return days.get(day).get(segment).offTime;
    }

    public boolean getCurrentState() {
        GregorianCalendar calendar = new GregorianCalendar();
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so (d + 5) % 7 turns Monday into 0 and Sunday
        // into 6.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Converts wall time to a slot: 13:47 becomes 13*6 + 47/10 = 82.
        int time = calendar.get(Calendar.HOUR_OF_DAY)*6 + calendar.get(Calendar.MINUTE)/10;
        return getState(dayOfWeek, time);
    }

    /**
     * Replays the day's edges in list order, so it expects segments sorted as sortDaySegments
     * leaves them. Consecutive edges sharing one time are counted in sameTimeChanges and cancel in
     * pairs, so the run's parity decides the outcome. Returns false and logs for a day outside
     * 0..6.
     */
    public boolean getState(int day, int tenMinutes) {
        boolean state = false;

        if(day >=0 && day <= 6) {
            state = true;
            List<Segment> segments = days.get(day);
            // If the day's first on edge is still ahead, nothing has switched yet today, so the
            // state is whatever the previous day ended with; getDayEndState re-enters getState at
            // slot 144.
            if(segments.get(0).onTime <= tenMinutes) {
                boolean currentState = false;
                int checked = 0;
                int sameTimeChanges = 0;
                int changeTime = -1;
                // Stops at the first edge later than tenMinutes; each edge passed adds to checked,
                // and an edge at a new time resets the run counter, so only the trailing run of
                // equal times is counted.
                for(Segment segment : segments) {
                    if(segment.onTime > tenMinutes) {
                        break;
                    } else if(segment.onTime != changeTime) {
                        changeTime = segment.onTime;
                        currentState = true;
                        sameTimeChanges = 0;
                    }
                    checked++;
                    sameTimeChanges++;
                    if(segment.offTime > tenMinutes) {
                        break;
                    } else if(segment.offTime != changeTime) {
                        changeTime = segment.offTime;
                        currentState = false;
                        sameTimeChanges = 0;
                    }
                    checked++;
                    sameTimeChanges++;
                }
                // The loop stopped early. With an odd run the result is currentState as set by the
                // run's first edge; with an even run (even) ^ currentState inverts it. Trace:
                // (10,10),(50,..) at slot 15 gives a run of 2 at time 10 with currentState true,
                // so the result is false.
                if(checked < segments.size()*2) {
                    state = sameTimeChanges % 2 == 0 ^ currentState;
                } else if(sameTimeChanges != 12 && sameTimeChanges%2 == 0){
                    state = true;
                } else {
                    state = false;
                }
            } else {
                state = getDayEndState(getPreviousDay(day));
            }
        } else {
            Log.e(TAG, "getState(): invalid day: " + day);
        }

        return state;
    }

    /**
     * Slot 144 lies past every edge up to MAX_TIME, so all of them are applied.
     */
    public boolean getDayEndState(int day) {
        return getState(day, MAX_TIME + 1);
    }

    /**
     * Samples getState at slot 0, at each edge time and at MAX_TIME, and records a (slot, state)
     * pair only where the state differs from the last recorded one; the first pair is always (0,
     * state at slot 0), and edges that cancel at one time add nothing.
     */
    public List<Pair<Integer, Boolean>> getStateChanges(int day) {
        List<Pair<Integer, Boolean>> stateChanges = new ArrayList<>();
        boolean state = getState(day, 0);
        boolean currentState = state;

        stateChanges.add(new Pair(0, currentState));
        for(Segment segment : days.get(day)) {
            state = getState(day, segment.onTime);
            if(state != currentState) {
                stateChanges.add(new Pair(segment.onTime, state));
                currentState = state;
            }
            state = getState(day, segment.offTime);
            if(state != currentState) {
                stateChanges.add(new Pair(segment.offTime, state));
                currentState = state;
            }
        }

        state = getState(day, MAX_TIME);
        if(state != currentState) {
            stateChanges.add(new Pair(MAX_TIME, state));
        }

        return stateChanges;
    }

    /**
     * A day counts as used if any edge lies before MAX_TIME; edges at 143 are treated as unused.
     */
    public boolean isDayUsed(int day) {
        boolean dayUsed = false;
        List<Segment> segments = days.get(day);

        for(Segment segment : segments) {
            if(segment.onTime < MAX_TIME || segment.offTime < MAX_TIME) {
                dayUsed = true;
                break;
            }
        }

        return dayUsed;
    }

    @Override
    public void copyDay(int srcDay, int dstDay) {
        // Replaces dstDay with copies of srcDay's segments so the two days share no Segment
        // objects, then sets dirty.
        List<Segment> dstSegments = new ArrayList<>();
        List<Segment> srcSegments = days.get(srcDay);
        for(Segment segment : srcSegments) {
            dstSegments.add(new Segment(segment));
        }
        days.set(dstDay, dstSegments);

        dirty = true;
    }

    /*
     * Time values in ten-minute steps:
     *
     * 00:00-00:10  0
     * 00:10-00:20  1
     * ...
     * 23:50-00:00 143
     */
    @Override
    public void sortForUI() {
        // After sortDaySegments, only the first edge equal to the last used time keeps it and
        // later ones go back to MAX_TIME. This reverses sortForCU's padding: (10,20),(20,20)x5
        // becomes (10,20),(143,143)x5, while a day with no used edge gets max 143 and stays as it
        // is.
        for(List<Segment> segments : days) {
            int max = sortDaySegments(segments);

            // disable remaining segments
            boolean first = true;
            for(Segment segment : segments) {
                if(segment.onTime == max) {
                    if(first) {
                        first = false;  // last on time should be at full turn
                    } else {
                        segment.onTime = MAX_TIME; // others should be disabled
                    }
                }
                if(segment.offTime == max) {
                    if(first) {
                        first = false;  // last off time should be at full turn
                    } else {
                        segment.offTime = MAX_TIME;
                    }
                }
            }
        }
    }

    @Override
    public void sortForCU() {
        // Any edge past the last used time is pulled down to it, so (10,20),(143,143)x5 becomes
        // (10,20),(20,20)x5; an unused day returns max 143 and is unchanged.
        for(List<Segment> segments : days) {
            // sort segments and discard remaining (don't use). align last segments to last used time
            int max = sortDaySegments(segments);
            for(Segment segment : segments) {
                if(segment.onTime > max) {
                    segment.onTime = max;
                }
                if(segment.offTime > max) {
                    segment.offTime = max;
                }
            }
        }
    }

    @Override
    public Pair<Calendar, Object> getNextChange(Calendar referenceTime) {
        // Returns the start of the next edge strictly after referenceTime's slot with the state
        // getState reports there, or null when days is null.
        if(days != null) {
            int year = referenceTime.get(Calendar.YEAR);
            int month = referenceTime.get(Calendar.MONTH);
            int day = referenceTime.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = (referenceTime.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int time = referenceTime.get(Calendar.HOUR_OF_DAY)*6 + referenceTime.get(Calendar.MINUTE)/10;
            int nextTime = -1;
            boolean newState = false;
            List<Segment> segments = days.get(dayOfWeek);
            // With sorted segments the first on or off edge later than the current slot is the
            // next change; its state comes from getState so equal-time edges resolve the same way
            // as elsewhere.
            for(Segment segment : segments) {
                if(segment.onTime > time) {
                    nextTime = segment.onTime;
                    newState = getState(dayOfWeek, nextTime);
                    break;
                } else if(segment.offTime > time) {
                    nextTime = segment.offTime;
                    newState = getState(dayOfWeek, nextTime);
                    break;
                }
            }

            // No later edge today: take the first on edge of the day from getNextDay and add 144
            // slots, so Calendar.set receives an hour of 24 or more and the lenient calendar rolls
            // the date forward; slot 30 gives 174, set as hour 29 minute 0, which is 05:00 on the
            // following date.
            if(nextTime == -1) {
                // get first segment on day+1
                dayOfWeek = getNextDay(dayOfWeek);
                nextTime = getOnTime(dayOfWeek, 0);
                newState = getState(dayOfWeek, nextTime);
                nextTime += 24*6;
            }

            Calendar nextCalendar = Calendar.getInstance();
            // Date fields come from referenceTime, not from the current date; seconds and
            // milliseconds are zeroed so the result sits exactly on a slot boundary.
            nextCalendar.set(year, month, day, nextTime/6, (nextTime%6)*10, 0);
            nextCalendar.set(Calendar.MILLISECOND, 0);

            return new Pair<>(nextCalendar, newState);
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first; the Parcel constructor reads them back in that order
        // before days.
        super.writeToParcel(dest, flags);

        // writeValue stores the nested lists with each Segment as a Parcelable, so reading needs a
        // class loader that can resolve Segment.
        dest.writeValue(days);
    }

    @Override
    public String toString() {
        // Builds multi-line text with id, name and one line per day of [on, off] pairs formatted
        // by timeToString; the days block is left out when days is null.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("{\n")
                .append("  id: ").append(id).append(", \n")
                .append("  name: '").append(name).append("', \n");

        if(days != null) {
            stringBuilder.append("  days: ").append("[\n");
            for (int i = 0; i < days.size(); i++) {
                stringBuilder.append("    { name: ").append(dayName(i)).append(", segments: ");
                List<Segment> segments = days.get(i);
                for (int j = 0; j < segments.size(); j++) {
                    Segment segment = segments.get(j);
                    stringBuilder.append("[").append(timeToString(segment.onTime)).append(", ")
                            .append(timeToString(segment.offTime)).append("]");
                    if(j < segments.size() - 1) {
                        stringBuilder.append(", ");
                    }
                }
                stringBuilder.append("]");
                if(i < days.size() - 1) {
                    stringBuilder.append(",\n");
                } else {
                    stringBuilder.append("\n");
                }
            }
            stringBuilder.append("  ]\n}");
        }

        return stringBuilder.toString();
    }

    private SwitchedOutputProgram(Parcel in) {
        super(in);

        // Unchecked cast: the element type rests on what writeToParcel wrote, not on a check here.
        days = (List<List<Segment>>)in.readValue(Segment.class.getClassLoader());
    }

    private int sortDaySegments(List<Segment> segments) {
        // Collections.sort is stable, so segments with equal on times keep their relative order.
        Collections.sort(segments, new Segment.OnTimeComparator());

        // no time may precede the last used time; returns the last used time
        int max = MIN_TIME;
        boolean used = false;
        for(Segment segment : segments) {
            if(segment.onTime < max) {
                segment.onTime = max;
            }
            segment.onTime = MathUtils.clamp(segment.onTime, MIN_TIME, MAX_TIME);
            if(segment.onTime < MAX_TIME) {
                used = true;
                max = segment.onTime;
            }

            if(segment.offTime < max) {
                segment.offTime = max;
            }
            segment.offTime = MathUtils.clamp(segment.offTime, MIN_TIME, MAX_TIME);
            if(segment.offTime < MAX_TIME) {
                used = true;
                max = segment.offTime;
            }
        }
        if(!used) {
            max = MAX_TIME;
        }

        return max;
    }

    /**
     * One on/off pair in slots; compareTo and OnTimeComparator order by onTime only, so segments
     * with equal onTime but different offTime compare as equal.
     */
    public static class Segment implements Parcelable, Comparable<Segment> {
        public int onTime;
        public int offTime;

        public Segment(int on, int off) {
            this.onTime = on;
            this.offTime = off;
        }

        public Segment(Segment src) {
            onTime = src.onTime;
            offTime = src.offTime;
        }

        /**
         * Takes value1 as the on edge and value2 as the off edge.
         */
        public Segment(ProgramSegment src) {
            onTime = src.value1;
            offTime = src.value2;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Writes onTime then offTime; the private Parcel constructor reads them back in that same
         * order.
         */
        public void writeToParcel(Parcel dest, int i) {
            dest.writeInt(onTime);
            dest.writeInt(offTime);
        }

        @Override
        public int compareTo(@NonNull Segment another) {
            return onTime < another.onTime ? -1 : (onTime > another.onTime ? 1 : 0);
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
            onTime = in.readInt();
            offTime = in.readInt();
        }

        public static final class OnTimeComparator implements Comparator<Segment> {
            @Override
            public int compare(Segment lhs, Segment rhs) {
                return (lhs.onTime == rhs.onTime ? 0: (lhs.onTime < rhs.onTime ? -1 : 1));
            }
        }
    }
}
