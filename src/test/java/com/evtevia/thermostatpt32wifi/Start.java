package com.evtevia.thermostatpt32wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.HardwareRenderer;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.media.Image;
import android.media.ImageReader;
import android.view.View;

import com.evtevia.thermostatpt32wifi.activity.SettingsActivity;
import com.evtevia.thermostatpt32wifi.activity.SplashActivity;

import device.ThermostatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not part of the default test run): the device stand-in on 127.0.0.1, then the app from
 * its launcher in Robolectric, as a user goes through it. A PNG of each screen is written under
 * target/screens. Run it with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * Upper bound for the connect wait, in milliseconds (60 s).
     */
    private static final long TIMEOUT = 60_000;

    private Host mHost;
    /**
     * Replaced by follow each time a new screen opens; find and screenshot always act on it.
     */
    private ActivityController<? extends Activity> mCurrent;

    @Test
    public void start() throws Exception {
        // Port and password can be overridden with the system properties device.port and
        // device.password. The address sent later is built from getPort, so it matches whatever
        // port the device reports.
        ThermostatStandIn device = ThermostatStandIn.start(Integer.getInteger("device.port", 0),
                System.getProperty("device.password", "elbock"));
        try {
            mHost = new Host();
            // Uses the package's launcher intent, so the splash starts the same way it would from
            // the home screen.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            mCurrent = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
            screenshot("1-splash");
            // Waits for the splash to open the main screen.
            follow();
            screenshot("2-main-not-connected");

            click(R.id.settings_radio_button);
            mHost.pressConnect((SettingsActivity) mCurrent.get(), "127.0.0.1:" + device.getPort(),
                    System.getProperty("device.password", "elbock"));
            // Lighter than Host.connect: it requires a connection and a finished first sync, but
            // does not check for a collision or the loading state.
            if (!mHost.waitFor(() -> ThermostatPT32WiFi.getConnection().isConnected()
                    && !ThermostatPT32WiFi.isNewApplication()
                    && find(R.id.not_connected_container).getVisibility() != View.VISIBLE, TIMEOUT)) {
                throw new AssertionError("the app did not connect to the device stand-in");
            }
            screenshot("3-settings-connected");

            click(R.id.mode_radio_button);
            screenshot("4-main");
            click(R.id.programs_radio_button);
            screenshot("5-programs");
            click(R.id.graph_radio_button);
            // Gives the graph screen 3 s to fetch and draw the statistics before the picture is
            // taken.
            mHost.run(3_000);
            screenshot("6-graph");
        } finally {
            device.close();
        }
    }

    private View find(final int id) {
        return mCurrent.get().findViewById(id);
    }

    private void click(final int id) {
        find(id).performClick();
        follow();
    }

    /** The host's part: the activity that the current one started is created and shown. */
    @SuppressWarnings("unchecked")
    private void follow() {
        // The condition only peeks so that nothing is consumed while waiting; the intent is then
        // taken off the queue with getNextStartedActivity.
        if (!mHost.waitFor(() -> shadowOf(mCurrent.get()).peekNextStartedActivity() != null, 10_000)) {
            throw new AssertionError("no screen was opened");
        }
        Intent next = shadowOf(mCurrent.get()).getNextStartedActivity();
        try {
            // Loads the started activity's class from the component name; the cast is unchecked
            // because only Activity subclasses are started here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The old screen is paused and stopped but not destroyed, as when Android opens one
            // activity on top of another.
            mCurrent.pause().stop();
            mCurrent = Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void screenshot(final String name) throws Exception {
        // Lets one second of started services and looper work run so the layout is settled before
        // drawing.
        mHost.run(1_000);
        View decor = mCurrent.get().getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        // drawn through the hardware renderer, which GraphView requires
        RenderNode node = new RenderNode(name);
        node.setPosition(0, 0, width, height);
        RecordingCanvas canvas = node.beginRecording();
        decor.draw(canvas);
        node.endRecording();
        // One RGBA_8888 buffer is enough, because a single frame is drawn and read per call.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        HardwareRenderer renderer = new HardwareRenderer();
        renderer.setSurface(reader.getSurface());
        renderer.setContentRoot(node);
        // Waiting for present makes sure the frame is in the reader before acquireNextImage.
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
        Image image = reader.acquireNextImage();
        Image.Plane plane = image.getPlanes()[0];
        // Rows can be padded, so the bitmap is as wide as a whole row in pixels, which lets
        // copyPixelsFromBuffer match the buffer layout. For example, 360dp at xhdpi gives a width
        // of 720 px; a stride of 2944 bytes / 4 gives a 736-pixel bitmap, which is cropped back to
        // 720 when saved.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        renderer.destroy();
        reader.close();
        File directory = new File("target/screens");
        // The result is ignored, so a directory that already exists does no harm.
        directory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(directory, name + ".png"))) {
            Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
