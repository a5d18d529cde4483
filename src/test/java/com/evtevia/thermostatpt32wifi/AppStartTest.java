/*
 * Two Robolectric tests of app start. The first checks that the application's static database and
 * connection exist, builds SplashActivity, and confirms that a back press does not finish it. It
 * then polls until the splash has started MainActivity. The second builds MainActivity behind a
 * Host, so that the service binding works, and reads the log that Robolectric captured to find the
 * screen-view and crash-report entries.
 */
package com.evtevia.thermostatpt32wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evtevia.thermostatpt32wifi.activity.MainActivity;
import com.evtevia.thermostatpt32wifi.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J1: the application starts and the splash screen opens the main screen; J10: screen views and crash logs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensMainActivityAfterTimeoutAndIgnoresBack() throws InterruptedException {
        // Robolectric creates the application before the test, so both of its statics must already
        // be set here.
        assertNotNull(ThermostatPT32WiFi.getDatabase());
        assertNotNull(ThermostatPT32WiFi.getConnection());

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        // Back is pressed before the splash delay ends; the splash must stay open rather than
        // finish early.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());

        Intent next = null;
        // Polls up to 50 × 100 ms = 5 s of wall-clock time and stops at the first intent.
        // getNextStartedActivity also removes that intent from the shadow's queue.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void screenViewReachesBothTrackersAndStartIsLoggedForCrashReports() {
        // Constructed only for its side effect of registering the service binder for bindService;
        // MainActivity binds to it during setup.
        new Host();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(logged("Tracker", "&t=screenview"));
        assertTrue(logged("Tracker", "&cd=Main"));
        assertTrue(logged("FirebaseAnalytics", "screen_name=Main"));
        assertTrue(logged("Crashlytics", "databaseVersion"));
    }

    /**
     * True when any message captured under the tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
