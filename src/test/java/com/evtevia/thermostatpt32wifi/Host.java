package com.evtevia.thermostatpt32wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.thermostatpt32wifi.activity.SettingsActivity;
import com.evtevia.thermostatpt32wifi.helper.ConnectionHelper;

import device.ThermostatStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The part of the Android host that Robolectric leaves out: it creates the ElektrobockService,
 * hands its binder to bindService, delivers the intents given to startService, and lets the main
 * looper's clock follow real time while the connection thread talks to the device.
 */
public final class Host {
    /**
     * Upper bound for connecting and disconnecting: 60 s.
     */
    private static final long TIMEOUT = 60_000;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ElektrobockService mService = Robolectric.setupService(ElektrobockService.class);

    public Host() {
        // Any bindService for ElektrobockService gets this service's binder.
        shadowOf(mApplication).setComponentNameAndServiceForBindService(
                new ComponentName(mApplication, ElektrobockService.class), mService.onBind(null));
    }

    /** Delivers the started intents and runs the main looper until the condition holds. */
    public boolean waitFor(final BooleanSupplier condition, final long timeoutMillis) {
        // The deadline is in wall-clock time, not looper time.
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Intent intent;
            // All pending starts are delivered each round, including ones started during earlier
            // rounds.
            while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
                mService.onStartCommand(intent, 0, 0);
            }
            // Moves the looper's clock by 20 ms, as much as the sleep below, so posted delays run
            // close to real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is asked again, so a change during the last round still counts.
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // On interrupt, the current state of the condition is returned at once.
                return condition.getAsBoolean();
            }
        }
    }

    /** Runs the host for the given time. */
    public void run(final long millis) {
        // The condition never holds, so this always runs the full time.
        waitFor(() -> false, millis);
    }

    /** Types the address and password into the Settings screen and presses Connect, as a user does. */
    public void pressConnect(final SettingsActivity settings, final String address, final String password) {
        ((EditText) settings.findViewById(R.id.address_edit_text)).setText(address);
        ((EditText) settings.findViewById(R.id.password_edit_text)).setText(password);
        settings.findViewById(R.id.connect_button).performClick();
    }

    /** Connects to the device from the Settings screen and waits until the first synchronisation is done. */
    public void connect(final SettingsActivity settings, final ThermostatStandIn device) {
        // The device listens on the local host at the port it reports.
        pressConnect(settings, "127.0.0.1:" + device.getPort(), "elbock");
        final ConnectionHelper connection = ThermostatPT32WiFi.getConnection();
        // Done only when connected with no collision, the screen no longer loading, the
        // first-start state over and the not-connected view hidden.
        if (!waitFor(() -> connection.isConnected() && !connection.isCollision() && !settings.isLoading()
                && !ThermostatPT32WiFi.isNewApplication()
                && settings.findViewById(R.id.not_connected_container).getVisibility() != View.VISIBLE, TIMEOUT)) {
            throw new AssertionError("the app did not connect to the device stand-in");
        }
    }

    /** Disconnects, so that no connection is left to broadcast into the next test. */
    public void disconnect() {
        final ConnectionHelper connection = ThermostatPT32WiFi.getConnection();
        // Nothing to wait for when no connection is up.
        if (connection.isConnected()) {
            connection.disconnect(false);
            waitFor(connection::isDisconnected, TIMEOUT);
        }
    }
}
