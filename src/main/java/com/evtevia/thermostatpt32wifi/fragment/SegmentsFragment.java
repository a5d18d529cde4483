/*
 * Lets the user edit one day of a temperature program as a list of time and temperature segments,
 * shown either as a graph or as a table. loadContent reads the program from mDatabase into mDay,
 * and the day before into mPreviousDay. The adapter then receives the same Segment objects, so
 * edits made in table rows change the objects the graph is built from. saveChanges compares the
 * adapter's segments with a fresh read from the database and, if a time or temperature differs,
 * writes the day back and sends the program through mConnection. setProgramId and setDayIndex must
 * be called before loadContent, which reads by these values.
 */
package com.evtevia.thermostatpt32wifi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.activity.ProgramsActivity;
import com.evtevia.thermostatpt32wifi.utils.TextUtils;
import com.evtevia.thermostatpt32wifi.widget.CustomProgressBar;
import com.evtevia.thermostatpt32wifi.widget.CustomSeekBar;
import com.evtevia.thermostatpt32wifi.widget.ProgramDayConfigurationFrameLayout;
import com.evtevia.utils.Log;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SegmentsFragment extends BaseFragment {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.fragment.SegmentsFragment";

    private ImageButton mBackImageButton;
    private ImageButton mCopyDayImageButton;
    private TextView mProgramTextView;
    private TextView mDayTextView;
    private RadioButton mGraphRadioButton;
    private RadioButton mTableRadioButton;
    private ViewGroup mGraphContainer;
    private TextView mMinTemperatureTextView;
    private TextView mMaxTemperatureTextView;
    private ProgramDayConfigurationFrameLayout mProgramDayConfigurationFrameLayout;
    private ListView mSegmentsListView;
    private int mProgramId;
    private int mDayIndex;
    /**
     * Both are derived in setDayIndex and wrap around a seven-day week.
     */
    private int mPreviousDayIndex;
    private int mNextDayIndex;
    private String[] mDaysOfWeek;
    private SegmentsAdapter mSegmentsAdapter;
    /**
     * These bounds drive the seek bars and the graph, in the same half-degree units as
     * Segment.temperature; the UI divides by 2.0 to show degrees, so 78 shows as 39.0.
     */
    private int mMinTemperature;
    private int mMaxTemperature;
    /**
     * Holds the edited day; after setData it shares its Segment objects with the adapter's list,
     * so row edits also change these objects.
     */
    List<TemperatureProgram.Segment> mDay;
    /**
     * Used only to fill the graph in createDummyProgram.
     */
    List<TemperatureProgram.Segment> mPreviousDay;

    @Override
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");

        super.setupLayout();

        mDaysOfWeek = getResources().getStringArray(R.array.days_of_week);
        // defaults in half degrees, replaced by device constants in loadContent()
        mMinTemperature = 4;
        mMaxTemperature = 78;
        mDay = new ArrayList<>();
        mPreviousDay = new ArrayList<>();
        // Starts empty because data is null; loadContent fills it.
        mSegmentsAdapter = new SegmentsAdapter(null);

        mBackImageButton = getLayoutRoot().findViewById(R.id.back_image_button);
        mCopyDayImageButton = getLayoutRoot().findViewById(R.id.copy_day_image_button);
        mProgramTextView = getLayoutRoot().findViewById(R.id.program_text_view);
        mDayTextView = getLayoutRoot().findViewById(R.id.day_text_view);
        mGraphRadioButton = getLayoutRoot().findViewById(R.id.graph_radio_button);
        mTableRadioButton = getLayoutRoot().findViewById(R.id.table_radio_button);
        mGraphContainer = getLayoutRoot().findViewById(R.id.graph_container);

        mMinTemperatureTextView = getLayoutRoot().findViewById(R.id.min_temperature_text_view);
        mMaxTemperatureTextView = getLayoutRoot().findViewById(R.id.max_temperature_text_view);
        mProgramDayConfigurationFrameLayout =
                getLayoutRoot().findViewById(R.id
                        .program_day_configuration_frame_layout);

        mSegmentsListView = getLayoutRoot().findViewById(R.id.segments_list_view);

        mBackImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment must be hosted by ProgramsActivity, or this cast throws
                // ClassCastException.
                ProgramsActivity activity = (ProgramsActivity) getBaseActivity();
                activity.attachFragment(activity.getDaysFragment());
            }
        });

        mCopyDayImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snapshot is taken first because loadContent clears and refills mDay with the
                // next day; it holds the same Segment objects, not copies.
                List<TemperatureProgram.Segment> copyDay = new ArrayList<>(mDay);
                saveChanges();

                // Moves to the following day, wrapping from index 6 to 0.
                setDayIndex(mNextDayIndex);

                loadContent();
                // The freshly loaded next day is replaced in memory by the copied segments; this
                // handler does not save them, so they reach the database only when saveChanges
                // runs again.
                mDay.clear();
                mDay.addAll(copyDay);

                mSegmentsAdapter.setData(mDay);
            }
        });

        // Both radio buttons call updateLayout on any check change, including when a button is
        // unchecked, so one switch can run it twice.
        mGraphRadioButton.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout();
            }
        });

        mTableRadioButton.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout();
            }
        });

        mSegmentsListView.setAdapter(mSegmentsAdapter);
    }

    @Override
    public void updateLayout() {
        Log.d(TAG, "updateLayout()");

        super.updateLayout();

        mGraphContainer.setVisibility(mGraphRadioButton.isChecked() ? View.VISIBLE : View.GONE);
        mSegmentsListView.setVisibility(mTableRadioButton.isChecked() ? View.VISIBLE : View.GONE);

        // The graph is rebuilt from mDay on each call, so it shows edits made in the table.
        if(mGraphRadioButton.isChecked()) {
            mProgramDayConfigurationFrameLayout.setSegments(createDummyProgram(), mDayIndex);
        }

        if(mTableRadioButton.isChecked()) {
            mSegmentsAdapter.notifyDataSetChanged();
            mProgramDayConfigurationFrameLayout.hideHints(0);
        }
    }

    @Override
    public void loadContent() {
        Log.d(TAG, "loadContent()");

        super.loadContent();

        // Device constants replace the defaults set in setupLayout.
        mMinTemperature = mDatabase.getIntConstant(ElektrobockConstant.MIN_TEMPERATURE);
        mMaxTemperature = mDatabase.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE);

        TemperatureProgram program = (TemperatureProgram) mDatabase.getProgramWithDays(mProgramId);

        mDay.clear();
        // mDayIndex and mPreviousDayIndex must be valid indexes into program.days, or get throws.
        mDay.addAll(program.days.get(mDayIndex));

        mPreviousDay.clear();
        mPreviousDay.addAll(program.days.get(mPreviousDayIndex));

        mProgramTextView.setText(Program.getDisplayName(getContext(), program));
        // Any index outside the day-name array shows "??" instead of throwing.
        mDayTextView.setText(mDayIndex >= 0 && mDayIndex < mDaysOfWeek.length ?
                mDaysOfWeek[mDayIndex] :
                "??");
        mMinTemperatureTextView.setText(TextUtils.appendDegreesSymbol(mMinTemperature / 2.0f));
        mMaxTemperatureTextView.setText(TextUtils.appendDegreesSymbol(mMaxTemperature / 2.0f));

        mProgramDayConfigurationFrameLayout.setMinTemperature(mMinTemperature);
        mProgramDayConfigurationFrameLayout.setMaxTemperature(mMaxTemperature);

        mProgramDayConfigurationFrameLayout.zoomOut();
        mProgramDayConfigurationFrameLayout.setSegments(createDummyProgram(), mDayIndex);

        mSegmentsAdapter.setData(mDay);
    }

    @Override
    public void saveChanges() {
        Log.d(TAG, "saveChanges()");

        super.saveChanges();

        TemperatureProgram program = (TemperatureProgram) mDatabase.getProgramWithDays(mProgramId);

        // The baseline is read again from the database, not taken from mDay, whose segments the
        // adapter edits in place.
        List<TemperatureProgram.Segment> oldDay = program.days.get(mDayIndex);
        List<TemperatureProgram.Segment> newDay = mSegmentsAdapter.getData();

        boolean dirty = false;
        // The loop runs over oldDay's length and stops at the first segment whose time or
        // temperature differs; if none differ, nothing is written or sent.
        for (int i = 0; i < oldDay.size(); i++) {
            TemperatureProgram.Segment oldSegment = oldDay.get(i);
            TemperatureProgram.Segment newSegment = newDay.get(i);

            if(oldSegment.time != newSegment.time ||
                    oldSegment.temperature != newSegment.temperature) {
                dirty = true;
                break;
            }
        }

        if(dirty) {
            // The adapter's own list object is stored, not a copy, before the program is persisted
            // and sent by id.
            program.days.set(mDayIndex, mSegmentsAdapter.getData());

            mDatabase.setProgramWithDays(program);
            mConnection.setProgram(program.id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setLayoutResource(R.layout.segments_fragment);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        mAnalytics.sendView(R.string.fa_screen_program_segments);
    }

    public int getProgramId() {
        return mProgramId;
    }

    public void setProgramId(int programId) {
        mProgramId = programId;
    }

    public int getDayIndex() {
        return mDayIndex;
    }

    public void setDayIndex(int dayIndex) {
        mDayIndex = dayIndex;
        // Adding 7 keeps the remainder non-negative: day 0 gives previous (0 - 1 + 7) % 7 = 6 and
        // next 1, while day 6 gives previous 5 and next 0.
        mPreviousDayIndex = (mDayIndex - 1 + 7) % 7;
        mNextDayIndex = (mDayIndex + 1 + 7) % 7;
    }

    /**
     * Builds a throwaway program for the graph with one list per day name: the edited day gets
     * mDay, the day before gets mPreviousDay, and every other day gets an empty list. The program
     * keeps mProgramId and an empty name.
     */
    private TemperatureProgram createDummyProgram() {
        Log.d(TAG, "createDummyProgram()");

        List<List<TemperatureProgram.Segment>> dummyDays = new ArrayList<>();
        for(int i = 0; i < mDaysOfWeek.length; i++) {
            if(i == mDayIndex) {
                dummyDays.add(mDay);
            } else if(i == mPreviousDayIndex) {
                dummyDays.add(mPreviousDay);
            } else {
                dummyDays.add(new ArrayList<TemperatureProgram.Segment>());
            }
        }

        return new TemperatureProgram(mProgramId, "", dummyDays);
    }

    /**
     * Keeps its rows in mData rather than in ArrayAdapter's own storage; getCount and getView read
     * only mData, and row edits change the Segment objects in place.
     */
    public class SegmentsAdapter extends ArrayAdapter<List<TemperatureProgram.Segment>> {

        private List<TemperatureProgram.Segment> mData = new ArrayList<>();

        public SegmentsAdapter(List<TemperatureProgram.Segment> data) {
            super(SegmentsFragment.this.getActivity(), 0);

            // Only references are copied, so the Segment objects stay shared with the caller's
            // list.
            if(data != null) mData.addAll(data);
        }

        public List<TemperatureProgram.Segment> getData() {
            return mData;
        }

        /**
         * Refills the same mData list object, so a list earlier returned by getData sees the new
         * contents.
         */
        public void setData(List<TemperatureProgram.Segment> data) {
            Log.d(TAG, "setData()");

            mData.clear();

            if(data != null) mData.addAll(data);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            Log.d(TAG, "getCount()");

            return mData.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are disabled as list items; clicks are handled by the time text and the seek
            // bar inside each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView()");

            final TemperatureProgram.Segment segment = mData.get(position);

            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .segment_list_item, parent, false);

            TextView timeTextView = convertView.findViewById(R.id.time_text_view);
            CustomSeekBar temperatureCustomSeekBar = convertView.findViewById(R.id
                    .temperature_custom_seek_bar);
            final TextView temperatureTextView = convertView.findViewById(R.id.temperature_text_view);

            // Time 45 gives 450 minutes, so hour 7 and minute 30, shown as 07:30.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            // segment time is stored in 10 minute steps
            final int hour = segment.time * 10 / 60;
            final int minute = segment.time * 10 % 60;
            Calendar calendar = Calendar.getInstance();
            // Only hour and minute matter here, because the format prints just HH:mm.
            calendar.set(0, 0, 0, hour, minute);

            timeTextView.setText(timeFormat.format(calendar.getTime()));
            timeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens at the segment's current time in 24-hour mode.
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new
                            TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay,
                                              int minute) {
                            // Rounds the picked time to the nearest 10-minute step: 7:35 gives 42
                            // + 3 + 1 = 46 (07:40), while 7:34 gives 45 (07:30).
                            final int newSegmentTime = hourOfDay * 6 + minute / 10 +
                                    (minute % 10 >= 5 ? 1 : 0);

                            // Earlier segments are pulled down to at most the new time and later
                            // ones pushed up to at least it, so the times stay in the same order
                            // and never cross the edited segment.
                            for (int i = 0; i < mData.size(); i++) {
                                final TemperatureProgram.Segment segment = mData.get(i);

                                if (i < position) {
                                    segment.time = Math.min(segment.time, newSegmentTime);
                                } else if (i > position) {
                                    segment.time = Math.max(segment.time, newSegmentTime);
                                } else if (i == position) {
                                    segment.time = newSegmentTime;
                                }
                            }

                            // Here segment is again the row's captured segment; any segment the
                            // clamping moved onto the same time takes its temperature.
                            for (TemperatureProgram.Segment s : mData) {
                                if (s.time == segment.time) {
                                    s.temperature = segment.temperature;
                                }
                            }

                            notifyDataSetChanged();
                        }
                    }, hour, minute, true);

                    timePickerDialog.show(getActivity().getFragmentManager(), "timePicker");
                }
            });

            temperatureCustomSeekBar.setMin(mMinTemperature);
            temperatureCustomSeekBar.setMax(mMaxTemperature);
            // The old listener is removed first, because a recycled row still carries a listener
            // bound to another segment, and setProgress must not write this value into that
            // segment.
            temperatureCustomSeekBar.setOnProgressChangedListener(null);
            temperatureCustomSeekBar.setProgress(segment.temperature);
            temperatureCustomSeekBar.setOnProgressChangedListener(new
                                                                          CustomProgressBar
                                                                                  .OnProgressChangedListener() {
                @Override
                public void onProgressChanged(int progress) {
                    Log.d(TAG, "onProgressChanged(): temperature");

                    // Updates the segment and its label while the bar moves, without refreshing
                    // the list.
                    segment.temperature = progress;
                    temperatureTextView.setText(TextUtils.appendDegreesSymbol(progress / 2.0f));
                }

                @Override
                public void onProgressChangeFinished(int progress) {
                    // When dragging ends, segments at the same time get the same temperature, and
                    // the list is redrawn.
                    for (TemperatureProgram.Segment s : mData) {
                        if (s.time == segment.time) {
                            s.temperature = segment.temperature;
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            temperatureTextView.setText(TextUtils.appendDegreesSymbol(segment.temperature / 2.0f));

            return convertView;
        }
    }
}
