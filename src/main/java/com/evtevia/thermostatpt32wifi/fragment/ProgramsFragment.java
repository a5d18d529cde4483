/*
 * Lists the stored programs of temperature type and opens the days view for the one tapped.
 * setupLayout attaches an adapter that starts empty. loadContent, called from the base onResume,
 * filters the programs from the database and passes them to the adapter. A tap on a row gives that
 * program's id to the activity's days fragment and then attaches it.
 */
package com.evtevia.thermostatpt32wifi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.activity.ProgramsActivity;
import com.evtevia.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ProgramsFragment extends BaseFragment {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.fragment.ProgramsFragment";

    private ProgramsAdapter mProgramsAdapter;

    private ListView mProgramsListView;

    @Override
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");

        super.setupLayout();

        mProgramsAdapter = new ProgramsAdapter(null);

        mProgramsListView = (ListView) getLayoutRoot().findViewById(R.id.programs_list_view);

        mProgramsListView.setAdapter(mProgramsAdapter);
    }

    @Override
    public void loadContent() {
        Log.d(TAG, "loadContent()");

        super.loadContent();

        // Other program types are skipped, so every row here can be opened by DaysFragment, which
        // casts the loaded program to TemperatureProgram.
        List<Program> programs = mDatabase.getPrograms();
        List<Program> temperaturePrograms = new ArrayList<>();
        for (Program program : programs) {
            if (program.type == Program.Type.TEMPERATURE) {
                temperaturePrograms.add(program);
            }
        }
        mProgramsAdapter.setData(temperaturePrograms);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        setLayoutResource(R.layout.programs_fragment);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The item type is declared as List<Program>, but rows come from mData, one Program per row,
     * through the overridden getCount and getView.
     */
    public class ProgramsAdapter extends ArrayAdapter<List<Program>> {
        private List<Program> mData;

        public ProgramsAdapter(List<Program> data) {
            super(getActivity(), 0);
            mData = new ArrayList<>();

            if (data != null) {
                mData.addAll(data);
            }
        }

        public List<Program> getData() {
            return mData;
        }

        /**
         * This copies into the adapter's own list; null leaves the list empty.
         */
        public void setData(List<Program> data) {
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
         * List selection is off; the container's click listener below handles taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView()");

            // The program is final so the click listener below can read it; each bind replaces the
            // listener with one for the row's current program.
            final Program program = mData.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_list_item, parent, false);
            }

            ViewGroup programContainer = (ViewGroup) convertView.findViewById(R.id.program_container);
            TextView programTextView = (TextView) convertView.findViewById(R.id.program_text_view);

            programContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProgramsActivity activity = (ProgramsActivity) getBaseActivity();
                    // The id must be set before attaching, because DaysFragment reads it when it
                    // loads content on resume.
                    activity.getDaysFragment().setProgramId(program.id);
                    activity.attachFragment(activity.getDaysFragment());
                }
            });

            programTextView.setText(Program.getDisplayName(getContext(), program));

            return convertView;
        }
    }
}
