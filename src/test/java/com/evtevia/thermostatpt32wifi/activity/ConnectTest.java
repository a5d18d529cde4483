/*
 * Tests connecting from SettingsActivity against a ThermostatStandIn on a local port. Each test
 * gets a fresh device, a Host and the activity, and tearDown disconnects first so that no
 * broadcast reaches the next test. Host.waitFor drives the service and the looper while each
 * condition is polled. The tests cover a full sync kept in the database, requests sent through
 * ConnectionHelper, wrong passwords, unreachable and vanished devices, and state broadcasts
 * corrected by the service. They also cover holiday mode ending offline and the two choices in the
 * sync-collision dialog.
 */
package com.evtevia.thermostatpt32wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.HolidayMode;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.thermostatpt32wifi.Host;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.thermostatpt32wifi.helper.ConnectionHelper;

import device.ThermostatStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;

/**
 * J2: connect from the Settings screen, authenticate, synchronise, disconnect, and the error paths;
 * the service's answers on its state, and the end of holiday mode while not connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Upper bound for each wait, in milliseconds (40 s).
     */
    private static final long TIMEOUT = 40_000;

    private ThermostatStandIn mDevice;
    private Host mHost;
    private DatabaseHelper mDatabase;
    private ConnectionHelper mConnection;
    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back with getPort in address.
        mDevice = ThermostatStandIn.start(0, "elbock");
        mHost = new Host();
        mDatabase = ThermostatPT32WiFi.getDatabase();
        mConnection = ThermostatPT32WiFi.getConnection();
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mSettings = mController.get();
        // Lets the activity's first bind and broadcasts settle, so the tests start from the
        // not-connected banner.
        mHost.run(200);
    }

    /** Leaves nothing behind that could broadcast into the next test: disconnected, screen closed. */
    @After
    public void tearDown() throws Exception {
        // Disconnect runs before the activity is destroyed and the device is closed, so the
        // service's last broadcasts still find the screen and the socket.
        mHost.disconnect();
        mController.pause().stop().destroy();
        mDevice.close();
    }

    private String address() {
        return "127.0.0.1:" + mDevice.getPort();
    }

    private boolean bannerShown() {
        return mSettings.findViewById(R.id.not_connected_container).getVisibility() == View.VISIBLE;
    }

    /**
     * Connected, with no pending collision and no loading in progress: the state that follows a
     * completed sync.
     */
    private boolean ready() {
        return mConnection.isConnected() && !mConnection.isCollision() && !mSettings.isLoading();
    }

    /**
     * The connect button toggles, so a click while connected disconnects; the banner must come
     * back.
     */
    private void pressDisconnect() {
        mSettings.findViewById(R.id.connect_button).performClick();
        assertTrue(mHost.waitFor(() -> !mConnection.isConnected() && bannerShown(), TIMEOUT));
    }

    /**
     * Only the latest dialog is looked at. It counts only if it is still showing and its message
     * equals the given string resource; otherwise the result is null.
     */
    private Dialog latestDialogWith(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null && mSettings.getString(message).contentEquals(text.getText()) ? dialog : null;
    }

    @Test
    public void connectTakesEverythingFromTheDeviceAndTheSameButtonDisconnects() {
        assertTrue(bannerShown());
        // Set before connecting, so the sync must carry 23.5 into the stored element.
        mDevice.setRoomTemperature(23.5f);

        mHost.connect(mSettings, mDevice);

        assertFalse(bannerShown());
        assertEquals(mSettings.getString(R.string.disconnect_text),
                ((TextView) mSettings.findViewById(R.id.connect_button)).getText().toString());
        // what the device holds is kept in the database, also for the next start of the app
        DatabaseHelper restarted = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(ThermostatModel.PT32_WIFI, restarted.getConstant(ThermostatPT32Constant.THERMOSTAT_MODEL));
        assertEquals(mDevice.getConstant("MX").intValue(), restarted.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE));
        assertEquals(mDevice.getConstant("MI").intValue(), restarted.getIntConstant(ElektrobockConstant.MIN_TEMPERATURE));
        assertEquals(23.5f, restarted.getElement(Element.Type.PH_PT32_WIFI, -1).currentTemperature, 0.01f);
        TemperatureProgram program = (TemperatureProgram) restarted.getProgramWithDays(0);
        assertEquals(7, program.days.size());
        assertEquals(42, program.days.get(0).get(0).temperature);
        restarted.close();

        pressDisconnect();
        assertEquals(mSettings.getString(R.string.connect_text),
                ((TextView) mSettings.findViewById(R.id.connect_button)).getText().toString());
    }

    @Test
    public void requestThroughTheHelperReachesTheDevice() {
        mHost.connect(mSettings, mDevice);

        // The database is changed first because the helper sends the constant's stored value to
        // the device.
        mDatabase.setConstant(ElektrobockConstant.MAX_TEMPERATURE, 60);
        mConnection.setConstant(ElektrobockConstant.MAX_TEMPERATURE);

        assertTrue(mHost.waitFor(() -> mDevice.getConstant("MX") == 60, TIMEOUT));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneThenConnects() {
        // A one-element array, so the anonymous receiver can flip a flag the test can read.
        final boolean[] invalidPassword = {false};
        LocalBroadcastManager.getInstance(mSettings).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidPassword[0] = true;
            }
        }, new IntentFilter("com.evtevia.elektrobockprotocol.service.BROADCAST_INVALID_PASSWORD"));

        // A password the device refuses, so the service broadcasts the invalid-password action.
        mHost.pressConnect(mSettings, address(), "secret");
        assertTrue(mHost.waitFor(() -> invalidPassword[0] && !mConnection.isConnected()
                && !mConnection.isConnecting() && bannerShown(), TIMEOUT));
        // Nothing was synchronised: the app still counts as new and the model stays unknown.
        assertTrue(ThermostatPT32WiFi.isNewApplication());
        assertEquals(ThermostatModel.UNKNOWN, mDatabase.getConstant(ThermostatPT32Constant.THERMOSTAT_MODEL));

        // The right password then connects within the same activity.
        mHost.connect(mSettings, mDevice);
        assertFalse(bannerShown());
    }

    @Test
    public void emptyAddressIsRefusedAndNothingListeningGivesTheConnectionFailedDialog() throws Exception {
        // With an empty address, no connection is attempted and no failure dialog appears.
        mHost.pressConnect(mSettings, "", "elbock");
        mHost.run(500);
        assertFalse(mSettings.canConnect());
        assertFalse(mConnection.isConnecting());
        assertNull(latestDialogWith(R.string.connection_failed_dialog_message));

        int port;
        // Binding to port 0 gets a free port from the system; closing the socket at the end of try
        // leaves nothing listening there, so the connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        mHost.pressConnect(mSettings, "127.0.0.1:" + port, "elbock");
        assertTrue(mHost.waitFor(() -> latestDialogWith(R.string.connection_failed_dialog_message) != null, TIMEOUT));
        assertFalse(mConnection.isConnected());
        assertTrue(bannerShown());
    }

    @Test
    public void deviceThatGoesAwayGivesTheConnectionFailedDialogAndTheBannerReturns() throws Exception {
        mHost.connect(mSettings, mDevice);

        // Closing the device while connected drops the socket; the app must report the failure and
        // show the banner again.
        mDevice.close();

        assertTrue(mHost.waitFor(() -> latestDialogWith(R.string.connection_failed_dialog_message) != null, TIMEOUT));
        assertTrue(mHost.waitFor(() -> !mConnection.isConnected() && bannerShown(), TIMEOUT));
    }

    @Test
    public void stateAnswersOfTheServiceReplaceWhatTheHelperHeardBefore() {
        // the service is neither synchronising nor connected
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mSettings);
        // These broadcasts go straight to the helper, so its flags become false claims. The
        // get…State calls ask the service, whose answers must reset them.
        broadcasts.sendBroadcast(new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STARTED"));
        assertTrue(mHost.waitFor(() -> mConnection.isSynchronizing(), TIMEOUT));
        mConnection.getSynchronizationState();
        assertTrue(mHost.waitFor(() -> !mConnection.isSynchronizing() && !mConnection.isCollision(), TIMEOUT));

        broadcasts.sendBroadcast(new Intent("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED"));
        assertTrue(mHost.waitFor(() -> mConnection.isConnected(), TIMEOUT));
        mConnection.getConnectionState();
        assertTrue(mHost.waitFor(() -> !mConnection.isConnected() && mConnection.canConnect(), TIMEOUT));
    }

    @Test
    public void holidayEndSetsTheElementToItsProgramTakenInTimeOrder() {
        // Every day's first two segments are rewritten out of time order, and the rest are set to
        // start at 00:00.
        TemperatureProgram program = (TemperatureProgram) mDatabase.getProgramWithDays(0);
        for (List<TemperatureProgram.Segment> day : program.days) {
            // out of time order: the segment from 23:50 comes between segments from 00:00
            day.set(0, new TemperatureProgram.Segment(0, 30));
            // 143 × 10 min = 1430 min, which is the 23:50 start named above.
            day.set(1, new TemperatureProgram.Segment(143, 50));
            for (int i = 2; i < day.size(); i++) {
                day.set(i, new TemperatureProgram.Segment(0, 40));
            }
        }
        mDatabase.setProgramWithDays(program);
        Element element = mDatabase.getElement(Element.Type.PH_PT32_WIFI, -1);
        element.mode = Element.Mode.AUTO;
        element.program = 0;
        mDatabase.setElement(element);
        // A copy is sorted, leaving the stored program in its unsorted order; the expected
        // temperature is taken from the sorted copy.
        TemperatureProgram inTimeOrder = new TemperatureProgram(program);
        inTimeOrder.sortForCU();

        // Holiday mode is enabled with the current time and sent while not connected; the test
        // waits until the app turns it off.
        mDatabase.setConstant(ElektrobockConstant.HOLIDAY_MODE, new HolidayMode(true, Calendar.getInstance(), 40));
        mConnection.setConstant(ElektrobockConstant.HOLIDAY_MODE);

        assertTrue(mHost.waitFor(() -> !((HolidayMode) mDatabase.getConstant(ElektrobockConstant.HOLIDAY_MODE)).enabled, TIMEOUT));
        // After the holiday ends, the element's auto temperature must be the one for the current
        // time in the time-ordered program.
        assertEquals(inTimeOrder.getCurrentTemperature(),
                mDatabase.getElement(Element.Type.PH_PT32_WIFI, -1).autoTemperature);
    }

    /** Both sides changed while apart: the sync dialog lets the user pick whose data wins. */
    private void collide() {
        mHost.connect(mSettings, mDevice);
        pressDisconnect();

        mDevice.setConstant("MX", 66);
        mDatabase.setConstant(ElektrobockConstant.MAX_TEMPERATURE, 60);
        mConnection.setConstant(ElektrobockConstant.MAX_TEMPERATURE);
        mHost.run(500);
        assertTrue(ThermostatPT32WiFi.isDirty());

        mHost.pressConnect(mSettings, address(), "elbock");
        assertTrue(mHost.waitFor(() -> latestDialogWith(R.string.sync_dialog_message) != null, TIMEOUT));
    }

    @Test
    public void collisionDialogToDeviceSendsTheAppData() {
        collide();

        ((AlertDialog) latestDialogWith(R.string.sync_dialog_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The positive button sends the app's data, so 60 ends up on both sides.
        assertTrue(mHost.waitFor(() -> ready() && !ThermostatPT32WiFi.isDirty(), TIMEOUT));
        assertEquals(60, mDevice.getConstant("MX").intValue());
        assertEquals(60, mDatabase.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE));
    }

    @Test
    public void collisionDialogFromDeviceTakesTheDeviceData() {
        collide();

        ((AlertDialog) latestDialogWith(R.string.sync_dialog_message)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The negative button takes the device's data, so 66 ends up on both sides.
        assertTrue(mHost.waitFor(() -> ready() && !ThermostatPT32WiFi.isDirty(), TIMEOUT));
        assertEquals(66, mDatabase.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE));
        assertEquals(66, mDevice.getConstant("MX").intValue());
    }
}
