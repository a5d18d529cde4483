/*
 * Shows a 24-hour time picker dialog. newInstance or the setters store the starting hour, minute
 * and listener in fields, and onCreateDialog builds the dialog from those fields alone.
 */
package com.evtevia.thermostatpt32wifi.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

import com.evtevia.utils.Log;

public class TimePickerFragment extends DialogFragment {

    private static final String TAG = "com.evtevia.thermostatpt32wifi.dialog.TimePickerFragment";

    /**
     * The hour is taken in 24-hour form, 0 to 23, to match the dialog's 24-hour mode.
     */
    protected int mDefaultHour, mDefaultMinute;
    protected TimePickerDialog.OnTimeSetListener mListener;

    public TimePickerFragment () {

    }

    public static TimePickerFragment newInstance(final TimePickerDialog.OnTimeSetListener listener,
                                                 final int hour, final int minute) {
        final TimePickerFragment fragment = new TimePickerFragment();
        fragment.setOnTimeSetListener(listener);
        fragment.setDefaultTime(hour, minute);
        return fragment;
    }

    public void setDefaultTime(final int hour, final int minute) {
        mDefaultHour = hour;
        mDefaultMinute = minute;
    }

    public void setOnTimeSetListener(final TimePickerDialog.OnTimeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog()");
        // The final true selects 24-hour display, so hour 14 is shown as 14 rather than 2 PM.
        return new TimePickerDialog(getActivity(), mListener,
                mDefaultHour, mDefaultMinute, true);
    }
}
