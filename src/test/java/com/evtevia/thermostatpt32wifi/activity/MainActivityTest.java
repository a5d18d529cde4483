/*
 * Drives MainActivity against a ThermostatStandIn device reached through Host. It checks that taps
 * and drags on the screen's widgets change what the device holds and what the local database reads
 * back, and that the help links start the right intents. Each test starts a new device and listens
 * for the working-state broadcast, and most tests connect from SettingsActivity before opening the
 * main screen. Gestures are built from each widget's own geometry getters, so they land where the
 * widget draws its items. The act helper ties an action to a device condition and to the app's
 * queue running empty, so the next step starts from settled data.
 */
package com.evtevia.thermostatpt32wifi.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.HolidayMode;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.thermostatpt32wifi.Host;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.thermostatpt32wifi.helper.ConnectionHelper;
import com.evtevia.thermostatpt32wifi.utils.TextUtils;
import com.evtevia.thermostatpt32wifi.widget.ImageRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.TextRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.ThermostatControl;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import device.ThermostatStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** J3, J4, J8: the main screen shows the thermostat and changes it; help opens the manual and the web site. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Upper bound in milliseconds for each act wait, which covers the change going to the device
     * and being read back.
     */
    private static final long TIMEOUT = 40_000;
    /**
     * Positions of the modes in the mode picker: tapMode asserts that the tapped position becomes
     * the selected item, and the tests compare getSelectedItem with these values.
     */
    private static final int AUTO = 0, MANUAL = 1, OFF = 2, HOLIDAY = 3, SUMMER = 4;

    private ThermostatStandIn mDevice;
    private Host mHost;
    private DatabaseHelper mDatabase;
    private ConnectionHelper mConnection;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    /**
     * Last value carried by the working-state broadcast. It is volatile because the receiver
     * writes it and conditions polled by mHost.waitFor read it.
     */
    private volatile boolean mWorking;
    /**
     * Counts the broadcasts that report the app as not working, that is, each time its queue ran
     * empty. act compares it with the count taken before an action.
     */
    private volatile int mQueueEmptied;
    private final BroadcastReceiver mWorkingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mWorking = intent.getBooleanExtra("value", false);
            // A true broadcast leaves the count unchanged, so only the ends of work periods are
            // counted.
            mQueueEmptied += mWorking ? 0 : 1;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each test gets a new device, and its room temperature is set before the app connects so
        // that the first read already carries 22.5.
        mDevice = ThermostatStandIn.start(0, "elbock");
        mDevice.setRoomTemperature(22.5f);
        mHost = new Host();
        mDatabase = ThermostatPT32WiFi.getDatabase();
        mConnection = ThermostatPT32WiFi.getConnection();
        // Registered before any activity opens, so no working-state change from the first
        // connection is missed. tearDown unregisters it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(mWorkingReceiver,
                new IntentFilter("com.evtevia.elektrobockprotocol.service.BROADCAST_WORKING_STATE"));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects first, then destroys the activity, and closes the device last.
        mHost.disconnect();
        // A test that never opens the main screen leaves the controller null.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(mWorkingReceiver);
        mDevice.close();
    }

    /** Connects from the Settings screen (J2), then opens the main screen. */
    private void connectAndOpenMain() {
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mHost.connect(settingsController.get(), mDevice);
        // The settings screen is only needed to make the connection, so it is destroyed before the
        // main screen opens.
        settingsController.pause().stop().destroy();
        openMain();
    }

    private void openMain() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        // Lets the main screen run for 1.5 s so that its first reads have arrived before the test
        // looks at the views.
        mHost.run(1_500);
    }

    /**
     * Does what the user does, then waits until the device holds what the condition asks and the app
     * has sent and read back all it queued (a next step before that would race with the read-back).
     */
    private void act(Runnable action, BooleanSupplier device) {
        // Taken before the action so that only a queue emptied after it counts. For example, with
        // 3 before the action, its work must end in a false broadcast that raises the count to 4.
        int queueEmptied = mQueueEmptied;
        action.run();
        // All three must hold at once, because the device condition alone can be true before the
        // app has read the change back.
        assertTrue(mHost.waitFor(() -> device.getAsBoolean() && !mWorking && mQueueEmptied > queueEmptied, TIMEOUT));
    }

    private Element element() {
        return mDatabase.getElement(Element.Type.PH_PT32_WIFI, -1);
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private static String degrees(float halfDegrees) {
        // Device temperatures come in half degrees: 45 becomes 22.5 with the degree symbol, and 50
        // becomes 25.0.
        return TextUtils.appendDegreesSymbol(0.5f * halfDegrees).toString();
    }

    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, which the widgets take as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps an item of a round picker where the picker draws it (items step round from the bottom). */
    private static void tapItem(View picker, float pickerWidth, float itemsDistance, int selected, int item) {
        // Half the smaller side gives the centre and the outer radius, and pickerWidth is a
        // fraction of that half. The touch goes to the middle of the ring: a 200 px square with
        // pickerWidth 0.2 gives a radius of 100 - 10 = 90.
        float half = Math.min(picker.getWidth(), picker.getHeight()) / 2f;
        float radius = half - half * pickerWidth / 2;
        // PI/2 points straight down in screen coordinates, where y grows downwards. Each item away
        // from the selected one turns the point by itemsDistance, so in the example above the
        // selected item itself is tapped at (100, 190).
        double angle = Math.PI / 2 - itemsDistance * (item - selected);
        touch(picker, (float) (half + radius * Math.cos(angle)), (float) (half + radius * Math.sin(angle)));
    }

    private ImageRoundPicker modePicker() {
        return (ImageRoundPicker) mMain.findViewById(R.id.mode_image_round_picker);
    }

    private void tapMode(int mode) {
        ImageRoundPicker picker = modePicker();
        tapItem(picker, picker.getPickerWidth(), picker.getItemsDistance(), picker.getSelectedItem(), mode);
        assertEquals(mode, picker.getSelectedItem());
    }

    /** Drags the dial's handle from the current temperature to the given one. */
    private void drag(ThermostatControl dial, int temperature) {
        float half = Math.min(dial.getWidth(), dial.getHeight()) / 2f;
        // The handle's centre runs on a circle half a handle's size inside the edge.
        float radius = half - dial.getHandleSize() / 2f;
        double gap = Math.toRadians(dial.getBottomSectorAngle());
        // The scale leaves an arc of the bottom sector angle free on each side of straight down
        // and spreads min..max over the rest. Since the point is placed at half minus radius times
        // cos and sin, min lands just left of the bottom gap, mid-range lands at the top, and max
        // lands just right of the gap.
        double from = 3 * Math.PI / 2 + gap + (2 * Math.PI - 2 * gap) * (dial.getTemperature() - dial.getMin()) / (dial.getMax() - dial.getMin());
        double to = 3 * Math.PI / 2 + gap + (2 * Math.PI - 2 * gap) * (temperature - dial.getMin()) / (dial.getMax() - dial.getMin());
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The down event lands on the handle at the current temperature; the move and up
            // events land at the target angle.
            double angle = i == 0 ? from : to;
            dial.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * i, actions[i],
                    (float) (half - radius * Math.cos(angle)), (float) (half - radius * Math.sin(angle)), 0));
        }
    }

    private void pickHolidayTime(int hour, int minute) {
        // The click opens the time picker dialog. The loop must run before the fragment can be
        // found by its tag.
        mMain.findViewById(R.id.holiday_time_text_view).performClick();
        mHost.run(300);
        TimePickerDialog picker = (TimePickerDialog) mMain.getFragmentManager().findFragmentByTag("timePicker");
        ((RadialPickerLayout) picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(hour, minute);
        // Pressing OK is what hands the chosen time to the activity, and the 300 ms run lets the
        // activity store it.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        mHost.run(300);
    }

    private void pickHolidayDate(Calendar date) {
        mMain.findViewById(R.id.holiday_date_text_view).performClick();
        mHost.run(300);
        DatePickerDialog picker = (DatePickerDialog) mMain.getFragmentManager().findFragmentByTag("datePicker");
        // Selects the day as a tap on the calendar grid would; OK then confirms it.
        picker.onDayOfMonthSelected(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        mHost.run(300);
    }

    private HolidayMode holidayMode() {
        return (HolidayMode) mDatabase.getConstant(ElektrobockConstant.HOLIDAY_MODE);
    }

    private void tapSnackbarAction(int opener) {
        mMain.findViewById(opener).performClick();
        mHost.run(500);
        // The snackbar is attached to the window, so its action button is looked up from the decor
        // view.
        mMain.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        mHost.run(500);
    }

    @Test
    public void screenShowsTheDeviceAndPlusAndDialChangeItsSetTemperature() {
        connectAndOpenMain();
        // The device's set temperature in half degrees, the unit that degrees() expects.
        int before = mDevice.getSetTemperature();
        assertEquals(degrees(before), text(R.id.set_temperature_text_view));
        assertEquals(TextUtils.appendDegreesSymbol(22.5f).toString(), text(R.id.current_temperature_text_view));
        assertEquals(AUTO, modePicker().getSelectedItem());

        // in auto mode, + sets a temporary manual temperature that the program ends at its next segment
        act(() -> touch(mMain.findViewById(R.id.plus_image_view), 10, 10), () -> mDevice.getSetTemperature() == before + 1);
        assertEquals(Element.Mode.AUTO_TEMPORARY_MANUAL, element().mode);
        assertEquals(degrees(before + 1), text(R.id.set_temperature_text_view));

        // in manual mode, the dial sets the manual temperature
        act(() -> tapMode(MANUAL), () -> mDevice.getSetTemperature() == element().manualTemperature);
        // Dragging to 50 half degrees, which is 25.0, waits until the device holds exactly 50.
        act(() -> drag((ThermostatControl) mMain.findViewById(R.id.thermostat_control), 50), () -> mDevice.getSetTemperature() == 50);
        assertEquals(Element.Mode.MANUAL, element().mode);
        assertEquals(50, element().manualTemperature);
        assertEquals(degrees(50), text(R.id.set_temperature_text_view));
    }

    @Test
    public void roomTemperatureFollowsTheDeviceThroughThePeriodicUpdate() {
        connectAndOpenMain();
        // Changed only on the device after connecting, so the app can learn it only from its own
        // periodic reads.
        mDevice.setRoomTemperature(24.5f);

        // nothing on the screen asks: the element update every minute brings it
        assertTrue(mHost.waitFor(() -> text(R.id.current_temperature_text_view)
                .equals(TextUtils.appendDegreesSymbol(24.5f).toString()), 90_000));
    }

    @Test
    public void programAndModePickersChangeWhatTheDeviceHolds() {
        connectAndOpenMain();
        TextRoundPicker programs = (TextRoundPicker) mMain.findViewById(R.id.program_text_round_picker);
        // Taps one step away from position 0. The device condition is always true, so the wait
        // ends once the app's queue has run empty after the tap.
        act(() -> tapItem(programs, programs.getPickerWidth(), programs.getItemsDistance(), 0, 1), () -> true);

        // The device shows off mode as a set temperature of 0.
        act(() -> tapMode(OFF), () -> mDevice.getSetTemperature() == 0);
        // read back from the device after each change: program 2, off
        assertEquals(1, element().program);
        assertFalse(element().enabled);
        assertEquals(OFF, modePicker().getSelectedItem());

        // The device shows summer mode as constant LR holding 'A', with a set temperature other
        // than 0.
        act(() -> tapMode(SUMMER), () -> mDevice.getConstant("LR") == 'A' && mDevice.getSetTemperature() != 0);
        assertEquals(SUMMER, modePicker().getSelectedItem());

        // Back in auto mode, constant LR returns to 'N' and the element reads back in plain auto
        // mode.
        act(() -> tapMode(AUTO), () -> mDevice.getConstant("LR") == 'N');
        assertEquals(Element.Mode.AUTO, element().mode);
        assertEquals(AUTO, modePicker().getSelectedItem());
    }

    @Test
    public void programPickerLeavesDayProgramsOutAndSetsTheProgramTapped() {
        // a day program stands first in the list; the element runs the program with id 3
        mDatabase.setProgram(new SwitchedOutputProgram(0, "Day", null));
        // The program is set only in the database. The main screen opens without a connection, so
        // it shows what the database holds.
        Element element = element();
        element.program = 3;
        mDatabase.setElement(element);
        openMain();

        TextRoundPicker programs = (TextRoundPicker) mMain.findViewById(R.id.program_text_round_picker);
        int selected = programs.getSelectedItem();
        // The picker starts on program 3, shown by name, even though list positions and program
        // ids differ.
        assertEquals(Program.getDisplayName(mMain, mDatabase.getProgram(3)), programs.getItems().get(selected));
        // The next item along stores program 4, so the tapped position is mapped back to a program
        // id rather than stored as one.
        tapItem(programs, programs.getPickerWidth(), programs.getItemsDistance(), selected, selected + 1);
        // With no device connected there is no queue to wait for, so a fixed 500 ms run lets the
        // selection reach the database.
        mHost.run(500);
        assertEquals(4, element().program);
    }

    @Test
    public void holidayEndInThePastIsMovedForwardAndItsTimerEndsHolidayMode() {
        connectAndOpenMain();
        act(() -> tapMode(HOLIDAY), () -> holidayMode().enabled);

        // midnight today lies in the past: the end becomes an hour and a minute from now
        Calendar now = Calendar.getInstance();
        pickHolidayTime(0, 0);
        pickHolidayDate(now);
        // Measured from a time read before picking, so the upper bound allows up to one minute of
        // test run time beyond the expected 61 minutes.
        long moved = holidayMode().endDate.getTimeInMillis() - now.getTimeInMillis();
        assertTrue(String.valueOf(moved), moved > 60 * 60_000 && moved <= 62 * 60_000);
        assertEquals(HOLIDAY, modePicker().getSelectedItem());

        // an end at the next minute: the holiday end timer returns the screen to the program
        Calendar end = Calendar.getInstance();
        // At least 15 s must remain before the end minute starts: at 10:20:50 the end becomes
        // 10:22, not 10:21.
        end.add(Calendar.MINUTE, end.get(Calendar.SECOND) < 45 ? 1 : 2);
        pickHolidayTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        pickHolidayDate(end);
        assertEquals(end.get(Calendar.MINUTE), holidayMode().endDate.get(Calendar.MINUTE));
        // Waits up to two minutes, long enough for the end minute to arrive and the timer to fire.
        assertTrue(mHost.waitFor(() -> modePicker().getSelectedItem() == AUTO, 120_000));
        assertFalse(holidayMode().enabled);
    }

    @Test
    public void manualOpensInAPdfViewerOrAsksForOneAndWebsiteOpensItsAddress() throws Exception {
        openMain();

        // No activity handles a PDF view yet, so the app shows the install toast and starts
        // nothing.
        tapSnackbarAction(R.id.thermostat_title_text_view);
        assertEquals(mMain.getString(R.string.install_pdf_reader_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mMain).getNextStartedActivity());

        // Registering an activity with an ACTION_VIEW filter for application/pdf lets the second
        // tap resolve to a viewer.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        shadowOf(mMain.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(mMain.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tapSnackbarAction(R.id.thermostat_title_text_view);
        Intent view = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file the intent points to must hold the same bytes as the bundled manual asset.
        try (InputStream asset = mMain.getAssets().open(mMain.getString(R.string.manual_asset_file))) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        }

        // The logo's snackbar action opens the web site address taken from the string resources.
        tapSnackbarAction(R.id.logo_image_view);
        Intent website = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(mMain.getString(R.string.website_url), website.getDataString());
    }
}
