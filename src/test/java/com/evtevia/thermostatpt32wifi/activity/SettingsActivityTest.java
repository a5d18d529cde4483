package com.evtevia.thermostatpt32wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.evtevia.elektrobockprotocol.model.DeviceLanguage;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.thermostatpt32wifi.Host;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.helper.ConnectionHelper;
import com.evtevia.thermostatpt32wifi.widget.DoubleSeekBar;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import device.ThermostatStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** J6: device settings changed on the Settings screen reach the thermostat; rows follow the model. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final long TIMEOUT = 60_000;

    private ThermostatStandIn mDevice;
    private Host mHost;
    private ConnectionHelper mConnection;
    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        mDevice = ThermostatStandIn.start(0, "elbock");
        mHost = new Host();
        mConnection = ThermostatPT32WiFi.getConnection();
    }

    @After
    public void tearDown() throws Exception {
        mHost.disconnect();
        // This throws if a test never called open(), so every test has to open the screen first.
        mController.pause().stop().destroy();
        mDevice.close();
    }

    private void open() {
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mSettings = mController.get();
    }

    private boolean shown(int id) {
        return mSettings.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the max thumb of the range bar to its right end, starting with a small move on the thumb. */
    private static void dragMaxThumbToEnd(DoubleSeekBar bar) {
        // The usable track is the width less both paddings and a thumb offset at each end, e.g.
        // 500 - 20 - 20 - 2*10 = 440.
        int range = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 2 * bar.getThumbOffset();
        // The max thumb sits at its share of that track, e.g. progress 70 on a 10..80 bar gives 20
        // + 10 + 440*60/70 ≈ 407.
        float x = bar.getPaddingLeft() + bar.getThumbOffset()
                + range * (bar.getMaxProgress() - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_MOVE, x + 10);
        // Moving to the full width reaches or passes the track's right end, so the max thumb ends
        // at the bar's top.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
    }

    @Test
    public void settingsChangedOnTheScreenAreWhatTheDeviceHolds() {
        open();
        mHost.connect(mSettings, mDevice);
        // an enum: the device language, once the spinner shows the device's (its first selection is not the user's)
        Spinner language = (Spinner) mSettings.findViewById(R.id.language_spinner);
        // Waiting for no pending layout as well means the next selection comes after the spinner
        // has settled on the device's value.
        assertTrue(mHost.waitFor(() -> language.getSelectedItemPosition() == DeviceLanguage.ENGLISH.ordinal()
                && !language.isLayoutRequested(), TIMEOUT));
        language.setSelection(DeviceLanguage.GERMAN.ordinal());
        // a range: the maximum temperature
        DoubleSeekBar range = (DoubleSeekBar) mSettings.findViewById(R.id.temperature_range_double_seek_bar);
        dragMaxThumbToEnd(range);
        // a switch: summer mode
        mSettings.findViewById(R.id.summer_mode_switch_compat).performClick();
        // a date: the boiler maintenance, picked as the picker does it
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, 18);
        mSettings.findViewById(R.id.boiler_maintenance_text_view).performClick();
        assertTrue(mHost.waitFor(() -> mSettings.getFragmentManager().findFragmentByTag("datePicker") != null, TIMEOUT));
        DatePickerDialog picker = (DatePickerDialog) mSettings.getFragmentManager().findFragmentByTag("datePicker");
        picker.onDayOfMonthSelected(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Confirming with the dialog's own OK button runs the same path as a user's tap.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();

        assertTrue(mHost.waitFor(() -> Integer.valueOf('N').equals(mDevice.getConstant("JA"))
                && Integer.valueOf(78).equals(mDevice.getConstant("MX"))
                && Integer.valueOf('A').equals(mDevice.getConstant("LR"))
                && Integer.valueOf(date.get(Calendar.DAY_OF_MONTH)).equals(mDevice.getConstant("RD"))
                && Integer.valueOf(date.get(Calendar.MONTH)).equals(mDevice.getConstant("RM"))
                && Integer.valueOf(date.get(Calendar.YEAR) - 2000).equals(mDevice.getConstant("RR")), TIMEOUT));
    }

    @Test
    public void rowsThatTheModelLacksAreHiddenUntilTheDeviceReportsAModelWithThem() {
        // Stored before the screen opens, so the rows are first laid out for that model.
        ThermostatPT32WiFi.getDatabase().setConstant(ThermostatPT32Constant.THERMOSTAT_MODEL, ThermostatModel.BPT_WIFI);
        open();
        assertTrue(!shown(R.id.language_container) && !shown(R.id.boiler_maintenance_container)
                && !shown(R.id.pid_radio_button) && shown(R.id.temperature_range_container));

        mHost.connect(mSettings, mDevice);
        assertEquals(ThermostatModel.PT32_WIFI, ThermostatPT32WiFi.getThermostatModel());
        assertTrue(shown(R.id.language_container) && shown(R.id.boiler_maintenance_container) && shown(R.id.pid_radio_button));
    }
}
