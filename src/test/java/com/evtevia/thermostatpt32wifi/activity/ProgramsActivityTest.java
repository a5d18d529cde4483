/*
 * Exercises ProgramsActivity through its lists of programs, days and segments. One test connects
 * through SettingsActivity and edits a segment. It then checks that the device holds the edit and
 * that a new read from the device restores a spoilt local copy. The other tests work on the
 * database alone. Helpers open the screen and descend into program PROGRAM and then a day by
 * clicking list rows, running the Host briefly after each click so that fragments can swap.
 */
package com.evtevia.thermostatpt32wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.thermostatpt32wifi.Host;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

import device.ThermostatStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J5: programs, days and segments; an edited segment goes to the device; rename; day up/down. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsActivityTest {
    /**
     * Upper bound in milliseconds for a write to or a read from the device to finish.
     */
    private static final long TIMEOUT = 60_000;
    /**
     * The program the tests open: its row in the list and its id on the device and in the
     * database.
     */
    private static final int PROGRAM = 0;

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host mHost = new Host();
    private final DatabaseHelper mDatabase = ThermostatPT32WiFi.getDatabase();
    private ThermostatStandIn mDevice;
    private ProgramsActivity mPrograms;

    @After
    public void tearDown() throws Exception {
        mHost.disconnect();
        // Only the test that connects starts a device.
        if (mDevice != null) {
            mDevice.close();
        }
    }

    @Test
    public void editedSegmentIsWhatTheDeviceHoldsAndReadsBackTheSame() throws Exception {
        connect();
        openDay(2);
        mPrograms.findViewById(R.id.table_radio_button).performClick();
        mHost.run(200);
        View row = ((ListView) mPrograms.findViewById(R.id.segments_list_view)).getChildAt(1);
        // A segment comes as {time, temperature}. The temperature before the tap is kept to check
        // the one-step raise.
        int temperature = mDevice.getProgramSegment(PROGRAM, 2, 1)[1];

        tap(row.findViewById(R.id.temperature_custom_seek_bar));    // one step up
        row.findViewById(R.id.time_text_view).performClick();
        mHost.run(200);
        DialogFragment picker = (DialogFragment) mPrograms.getFragmentManager().findFragmentByTag("timePicker");
        ((RadialPickerLayout) picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(9, 20);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        mPrograms.findViewById(R.id.back_image_button).performClick();     // leaving the day sends it

        // 9:20 is held in ten-minute steps: 9 * 6 + 20 / 10 = 56.
        assertTrue(mHost.waitFor(() -> mDevice.getProgramSegment(PROGRAM, 2, 1)[0] == 9 * 6 + 2
                && mDevice.getProgramSegment(PROGRAM, 2, 1)[1] == temperature + 1, TIMEOUT));

        // the local copy is spoilt, then the program is read from the device again
        TemperatureProgram local = (TemperatureProgram) mDatabase.getProgramWithDays(PROGRAM);
        for (TemperatureProgram.Segment segment : local.days.get(2)) {
            segment.temperature = 20;
        }
        mDatabase.setProgramWithDays(local);
        // Asks for program 0 to be read again. The wait succeeds only when the database matches
        // the device in every segment.
        ThermostatPT32WiFi.getConnection().getProgram(PROGRAM);
        assertTrue(mHost.waitFor(this::localProgramIsTheDevicesOne, TIMEOUT));
    }

    @Test
    public void renameStoresANonEmptyNameAndIgnoresAnEmptyOne() {
        openPrograms();

        // Leading and trailing spaces are trimmed before the name is stored and shown.
        rename("  Holidays ");
        assertEquals("Holidays", mDatabase.getProgram(PROGRAM).name);
        assertEquals("Holidays", ((TextView) mPrograms.findViewById(R.id.program_text_view)).getText().toString());

        // A name of only spaces trims to empty and leaves the stored name unchanged.
        rename("   ");
        assertEquals("Holidays", mDatabase.getProgram(PROGRAM).name);
    }

    @Test
    public void dayUpAndDownMoveToTheNeighbourDayAcrossTheWeek() {
        openDay(0);
        TextView day = (TextView) mPrograms.findViewById(R.id.day_text_view);

        // Going up from the first day wraps round to index 6.
        mPrograms.findViewById(R.id.up_image_button).performClick();
        assertEquals(6, mPrograms.getSegmentsFragment().getDayIndex());
        assertEquals("Sunday", day.getText().toString());

        mPrograms.findViewById(R.id.down_image_button).performClick();
        // Going down twice from 6 wraps round to 0 and then moves on to 1.
        mPrograms.findViewById(R.id.down_image_button).performClick();
        assertEquals(1, mPrograms.getSegmentsFragment().getDayIndex());
        assertEquals("Tuesday", day.getText().toString());
    }

    @Test
    public void goingIntoAProgramAndBackLeavesTheServiceBoundAsBefore() {
        openPrograms();
        // Counted while the program's days are shown. Going back and in again must neither add nor
        // drop a binding.
        int bindings = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();

        mPrograms.findViewById(R.id.back_image_button).performClick();
        mHost.run(200);
        ((ListView) mPrograms.findViewById(R.id.programs_list_view)).getChildAt(PROGRAM)
                .findViewById(R.id.program_container).performClick();
        mHost.run(200);
        assertEquals(bindings, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    private void connect() throws Exception {
        mDevice = ThermostatStandIn.start(0, "elbock");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        mHost.connect(controller.get(), mDevice);
        // The settings screen is only needed to connect, so it is paused and stopped before the
        // programs screen opens.
        controller.pause().stop();
    }

    private void openPrograms() {
        mPrograms = Robolectric.buildActivity(ProgramsActivity.class).setup().get();
        // Lets the list fill first, because getChildAt only returns rows that are already laid
        // out.
        mHost.run(200);
        ((ListView) mPrograms.findViewById(R.id.programs_list_view)).getChildAt(PROGRAM)
                .findViewById(R.id.program_container).performClick();
        mHost.run(200);
    }

    private void openDay(int index) {
        openPrograms();
        ((ListView) mPrograms.findViewById(R.id.days_list_view)).getChildAt(index)
                .findViewById(R.id.day_container).performClick();
        mHost.run(200);
    }

    private void rename(String name) {
        mPrograms.findViewById(R.id.edit_image_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.run(200);
    }

    /** A tap at the right end of a seek bar. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // One pixel inside the right edge, so the touch lies within the view's bounds.
        float x = view.getWidth() - 1;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private boolean localProgramIsTheDevicesOne() {
        TemperatureProgram local = (TemperatureProgram) mDatabase.getProgramWithDays(PROGRAM);
        // Checks 7 days of 6 segments each. Any difference in time or temperature means the
        // read-back has not arrived yet.
        for (int day = 0; day < 7; day++) {
            for (int index = 0; index < 6; index++) {
                int[] device = mDevice.getProgramSegment(PROGRAM, day, index);
                TemperatureProgram.Segment segment = local.getSegment(day, index);
                if (segment.time != device[0] || segment.temperature != device[1]) {
                    return false;
                }
            }
        }
        return true;
    }
}
