/*
 * Shows a date picker dialog whose starting date and result listener are kept in fields. These are
 * set through newInstance or the two setters before the dialog is created. onCreateDialog reads
 * only those fields, and the listener receives the date the user picks.
 */
package com.evtevia.thermostatpt32wifi.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.evtevia.utils.Log;

public class DatePickerFragment extends DialogFragment {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.dialog.DatePickerFragment";

    /**
     * The month follows DatePickerDialog's convention, where 0 is January and 11 is December.
     */
    protected int mDefaultYear, mDefaultMonth, mDefaultDay;
    protected DatePickerDialog.OnDateSetListener mListener;

    public DatePickerFragment() {

    }

    public static DatePickerFragment newInstance(final DatePickerDialog.OnDateSetListener listener,
                                                 final int year, final int month, final int day) {
        final DatePickerFragment fragment = new DatePickerFragment();
        fragment.setOnDateSetListener(listener);
        fragment.setDefaultDate(year, month, day);
        return fragment;
    }

    public void setDefaultDate(final int year, final int month, final int day) {
        mDefaultYear = year;
        mDefaultMonth = month;
        mDefaultDay = day;
    }

    public void setOnDateSetListener(final DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog()");
        // Fields that were never set keep their defaults: 0 for the date parts and null for the
        // listener.
        return new DatePickerDialog(getActivity(), mListener, mDefaultYear, mDefaultMonth, mDefaultDay);
    }
}
