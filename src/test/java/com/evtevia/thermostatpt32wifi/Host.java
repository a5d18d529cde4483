package com.evtevia.thermostatpt32wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evtevia.elektrobockprotocol.service.ElektrobockService;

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
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ElektrobockService mService = Robolectric.setupService(ElektrobockService.class);

    public Host() {
        shadowOf(mApplication).setComponentNameAndServiceForBindService(
                new ComponentName(mApplication, ElektrobockService.class), mService.onBind(null));
    }

    /** Delivers the started intents and runs the main looper until the condition holds. */
    public boolean waitFor(final BooleanSupplier condition, final long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
                mService.onStartCommand(intent, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return condition.getAsBoolean();
            }
        }
    }

    /** Runs the host for the given time. */
    public void run(final long millis) {
        waitFor(() -> false, millis);
    }
}
