/*
 * Shows one temperature program as a list of per-day graphs and lets the user rename the program
 * or open a single day. The program id is set from outside before the fragment is attached.
 * setupLayout wires the buttons and the adapter. loadContent runs on each resume and after a
 * rename; it reads the temperature limits and the program's days from the database and hands the
 * days to the adapter. Each row is drawn from its own day plus the day before it, and a tap passes
 * the program id and day index to the segments fragment.
 */
package com.evtevia.thermostatpt32wifi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.activity.ProgramsActivity;
import com.evtevia.thermostatpt32wifi.widget.TemperatureProgramDayGraphView;
import com.evtevia.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DaysFragment extends BaseFragment {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.fragment.DaysFragment";

    /**
     * This is read by loadContent, the rename dialog and every row click, so it must be set before
     * the fragment resumes.
     */
    private int mProgramId;
    public int getProgramId() {
        return mProgramId;
    }
    public void setProgramId(int programId) {
        mProgramId = programId;
    }

    private DaysAdapter mDaysAdapter;

    private ImageButton mBackImageButton;
    private ImageButton mEditImageButton;
    private TextView mProgramTextView;
    private ListView mDaysListView;

    private String[] mDaysOfWeek;
    private int mMinTemperature;
    private int mMaxTemperature;

    @Override
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");

        super.setupLayout();

        mDaysOfWeek = getResources().getStringArray(R.array.days_of_week);
        // These limits apply only until loadContent replaces them with the database constants.
        mMinTemperature = 4;
        mMaxTemperature = 78;

        // The adapter starts empty; rows appear once loadContent calls setData.
        mDaysAdapter = new DaysAdapter(null);

        mBackImageButton = (ImageButton) getLayoutRoot().findViewById(R.id.back_image_button);
        mEditImageButton = (ImageButton) getLayoutRoot().findViewById(R.id.edit_image_button);
        mProgramTextView = (TextView) getLayoutRoot().findViewById(R.id.program_text_view);
        mDaysListView = (ListView) getLayoutRoot().findViewById(R.id.days_list_view);

        mBackImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgramsActivity activity = (ProgramsActivity) getBaseActivity();
                activity.attachFragment(activity.getProgramsFragment());
            }
        });

        mEditImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The program is fetched when the button is pressed, so the dialog shows the name
                // currently stored.
                final Program program = mDatabase.getProgram(mProgramId);
                final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.edit_dialog, null);
                final EditText nameEditText = (EditText) dialogView.findViewById(R.id.name_edit_text);
                nameEditText.setText(program.name);
                // This puts the cursor after the last character of the prefilled name.
                nameEditText.setSelection(program.name.length());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.edit_dialog_title);
                builder.setView(dialogView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is written into the object before the check, but an
                        // empty result is neither stored nor reloaded, so a blank name leaves the
                        // database unchanged.
                        program.name = nameEditText.getText().toString().trim();
                        if (!program.name.isEmpty()) {
                            mDatabase.updateProgramName(program);
                            // Reloading re-reads the program so the title shows the new name.
                            loadContent();
                        }
                    }
                });
                // A null listener just closes the dialog without changes.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });

        mDaysListView.setAdapter(mDaysAdapter);
    }

    @Override
    public void loadContent() {
        Log.d(TAG, "loadContent()");

        super.loadContent();

        mMinTemperature = mDatabase.getIntConstant(ElektrobockConstant.MIN_TEMPERATURE);
        mMaxTemperature = mDatabase.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE);

        // The cast expects the id to belong to a temperature program; ProgramsFragment lists only
        // programs of that type.
        TemperatureProgram temperatureProgram = (TemperatureProgram) mDatabase.getProgramWithDays(mProgramId);
        mProgramTextView.setText(Program.getDisplayName(getContext(), temperatureProgram));
        mDaysAdapter.setData(temperatureProgram.days);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setLayoutResource(R.layout.days_fragment);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");

        // The base onResume has already run loadContent by the time the screen view is logged.
        super.onResume();

        mAnalytics.sendView(R.string.fa_screen_program_days);
    }

    /**
     * Each item is one day's list of segments. Rows are built from the adapter's own mData through
     * the overridden getCount and getView, not from ArrayAdapter's internal storage, which is why
     * resource id 0 is passed.
     */
    public class DaysAdapter extends ArrayAdapter<List<List<TemperatureProgram.Segment>>> {
        private List<List<TemperatureProgram.Segment>> mData;

        public DaysAdapter(List<List<TemperatureProgram.Segment>> data) {
            super(getActivity(), 0);
            mData = new ArrayList<>();

            if (data != null) {
                mData.addAll(data);
            }
        }

        public List<List<TemperatureProgram.Segment>> getData() {
            return mData;
        }

        /**
         * This copies the given days instead of keeping the caller's list; null leaves the list
         * empty.
         */
        public void setData(List<List<TemperatureProgram.Segment>> data) {
            Log.d(TAG, "setData()");

            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            Log.d(TAG, "getCount()");

            return mData.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Rows cannot be selected through the list; taps are handled by the click listener on each
         * row's container.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView()");

            // With seven day names, row 0 takes its previous day from index 6 and row 3 from index
            // 2; the wrap uses the length of the day-name array, not the size of mData.
            List<TemperatureProgram.Segment> currentDay = mData.get(position);
            // The day before, wrapping from the first day of the week to the last
            List<TemperatureProgram.Segment> previousDay = mData.get(((position - 1) + mDaysOfWeek.length) % mDaysOfWeek.length);

            // A recycled row is reused as it is; its listener, label and graph are all reset
            // below.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_list_item, parent, false);
            }

            ViewGroup dayContainer = (ViewGroup) convertView.findViewById(R.id.day_container);
            TextView dayTextView = (TextView) convertView.findViewById(R.id.day_text_view);
            TemperatureProgramDayGraphView temperatureProgramDayGraphView = (TemperatureProgramDayGraphView) convertView.findViewById(R.id.temperature_program_day_graph_view);

            // position is captured at each bind, so a recycled row gets a new listener that points
            // at its new day.
            dayContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProgramsActivity activity = (ProgramsActivity) getBaseActivity();
                    activity.getSegmentsFragment().setProgramId(mProgramId);
                    activity.getSegmentsFragment().setDayIndex(position);
                    activity.attachFragment(activity.getSegmentsFragment());
                }
            });

            // A row beyond the day-name array gets a placeholder label instead of an index error.
            dayTextView.setText(position < mDaysOfWeek.length ? mDaysOfWeek[position] : "??");

            // This two-day program exists only for drawing: index 0 holds the previous day, and
            // index 1, selected on the next line, holds this row's day.
            TemperatureProgram dummyProgram = new TemperatureProgram(mProgramId, "", Arrays.asList(previousDay, currentDay));
            temperatureProgramDayGraphView.setSegments(dummyProgram, 1);
            temperatureProgramDayGraphView.setMinTemperature(mMinTemperature);
            temperatureProgramDayGraphView.setMaxTemperature(mMaxTemperature);

            return convertView;
        }
    }
}
