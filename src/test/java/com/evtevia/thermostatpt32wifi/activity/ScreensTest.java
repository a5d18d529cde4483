/*
 * Opens each activity with no device connected and checks that it reaches RESUMED and lays out the
 * views its code casts. It also builds the custom widgets directly in code, then lays them out,
 * draws them and touches them. Small helpers measure a view at an exact size, draw it into a
 * bitmap, and check a view's class and size. The test that reads single pixels runs in native
 * graphics mode, where drawing really renders.
 */
package com.evtevia.thermostatpt32wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.thermostatpt32wifi.Host;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.widget.ActivityIndicator;
import com.evtevia.thermostatpt32wifi.widget.CircleClipView;
import com.evtevia.thermostatpt32wifi.widget.CustomProgressBar;
import com.evtevia.thermostatpt32wifi.widget.CustomSeekBar;
import com.evtevia.thermostatpt32wifi.widget.DoubleSeekBar;
import com.evtevia.thermostatpt32wifi.widget.ImageRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.ProgramDayConfigurationFrameLayout;
import com.evtevia.thermostatpt32wifi.widget.ProgramDayGraphView;
import com.evtevia.thermostatpt32wifi.widget.SliderBar;
import com.evtevia.thermostatpt32wifi.widget.SwitchedOutputProgramDayConfigurationView;
import com.evtevia.thermostatpt32wifi.widget.SwitchedOutputProgramDayGraphView;
import com.evtevia.thermostatpt32wifi.widget.TemperatureLog;
import com.evtevia.thermostatpt32wifi.widget.TemperatureProgramDayConfigurationView;
import com.evtevia.thermostatpt32wifi.widget.TemperatureProgramDayGraphView;
import com.evtevia.thermostatpt32wifi.widget.TextRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.ThermostatControl;
import com.evtevia.thermostatpt32wifi.widget.ThermostatDrawable;
import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 6: with no device connected, each screen opens with its resources, resumes and lays out its views.
 * The widgets of the screens also lay out, draw and take touches as built in code, at zero size and with padding.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup() takes the activity through create, start and resume. The 200 ms run lets posted work
     * finish before the lifecycle stage is checked.
     */
    private static <T extends Activity> T open(Host host, Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        host.run(200);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        return activity;
    }

    /** The view is there, of the class the code casts it to, and laid out with a size. */
    private static void assertView(View view, Class<?> viewClass) {
        // The view goes into the failure message, and a null view also fails isInstance.
        assertTrue(String.valueOf(view), viewClass.isInstance(view) && view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** Measures and lays the view out at the given size, as its parent does. */
    private static <T extends View> T layOut(T view, int width, int height) {
        // EXACTLY specs force the given size whatever the view would measure for itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    private static Bitmap draw(View view) {
        // createBitmap rejects a zero width or height, so only views laid out with a size can be
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertScreen(Activity activity, int checkedButton) {
        assertView(activity.findViewById(R.id.circle_clip_view), CircleClipView.class);
        assertView(activity.findViewById(R.id.activity_indicator), ActivityIndicator.class);
        // Each screen must show its own radio button as checked.
        assertTrue(((RadioButton) activity.findViewById(checkedButton)).isChecked());
    }

    @Test
    public void splashMainSettingsAndGraphScreensOpen() {
        Host host = new Host();

        SplashActivity splash = open(host, SplashActivity.class);
        // The splash screen finishes by itself; 10 s bounds the wait.
        assertTrue(host.waitFor(splash::isFinishing, 10_000));

        MainActivity main = open(host, MainActivity.class);
        assertScreen(main, R.id.mode_radio_button);
        assertView(main.findViewById(R.id.thermostat_control), ThermostatControl.class);
        assertView(main.findViewById(R.id.mode_image_round_picker), ImageRoundPicker.class);
        assertView(main.findViewById(R.id.program_text_round_picker), TextRoundPicker.class);

        SettingsActivity settings = open(host, SettingsActivity.class);
        assertScreen(settings, R.id.settings_radio_button);
        assertView(settings.findViewById(R.id.temperature_range_double_seek_bar), DoubleSeekBar.class);
        assertView(settings.findViewById(R.id.summer_mode_switch_compat), SwitchCompat.class);

        GraphActivity graph = open(host, GraphActivity.class);
        assertScreen(graph, R.id.graph_radio_button);
        assertView(graph.findViewById(R.id.graph), GraphView.class);
    }

    @Test
    public void programsScreenWalksProgramsDaysAndSegments() {
        Host host = new Host();

        ProgramsActivity programs = open(host, ProgramsActivity.class);
        assertScreen(programs, R.id.programs_radio_button);
        assertSame(programs.getProgramsFragment(), programs.getAttachedFragment());
        ListView programList = (ListView) programs.findViewById(R.id.programs_list_view);
        // Nine programs are listed even with no device connected.
        assertEquals(9, programList.getAdapter().getCount());
        // Clicking a program row makes the days fragment the attached one.
        programList.getChildAt(0).findViewById(R.id.program_container).performClick();
        host.run(200);

        assertSame(programs.getDaysFragment(), programs.getAttachedFragment());
        ListView dayList = (ListView) programs.findViewById(R.id.days_list_view);
        assertEquals(7, dayList.getAdapter().getCount());
        // The third day row is already laid out with its graph before it is opened.
        assertView(dayList.getChildAt(2).findViewById(R.id.temperature_program_day_graph_view), TemperatureProgramDayGraphView.class);
        dayList.getChildAt(2).findViewById(R.id.day_container).performClick();
        host.run(200);

        assertSame(programs.getSegmentsFragment(), programs.getAttachedFragment());
        assertEquals(2, programs.getSegmentsFragment().getDayIndex());
        assertView(programs.findViewById(R.id.program_day_configuration_frame_layout), ProgramDayConfigurationFrameLayout.class);
        assertView(programs.findViewById(R.id.up_image_button), View.class);
        // Switching to the table fills a list with one row for each segment.
        programs.findViewById(R.id.table_radio_button).performClick();
        host.run(200);
        ListView segmentList = (ListView) programs.findViewById(R.id.segments_list_view);
        assertEquals(TemperatureProgram.SEGMENT_COUNT, segmentList.getAdapter().getCount());
        assertView(segmentList.getChildAt(0).findViewById(R.id.temperature_custom_seek_bar), CustomSeekBar.class);
    }

    /** The widgets as built in code, with only some of the drawables that a layout gives them. */
    @Test
    public void widgetsWithoutOptionalDrawablesLayOutDrawAndTouch() {
        Context context = RuntimeEnvironment.getApplication();

        // a slider without a value hint is touched on its thumb
        SliderBar slider = new SliderBar(context);
        // Only a thumb and a background are given, and no value hint.
        slider.setThumbResource(R.drawable.thumb);
        slider.setBackgroundDrawable(R.drawable.bar_background);
        layOut(slider, 200, 100);
        // A down event at the centre of the 200 x 100 slider must be taken, so dispatch returns
        // true.
        assertTrue(slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0)));

        // graphs without on/off fills and without scale dots
        layOut(new SwitchedOutputProgramDayGraphView(context), 100, 50);
        TemperatureProgramDayConfigurationView temperatureGraph =
                layOut(new TemperatureProgramDayConfigurationView(context), 100, 100);
        SwitchedOutputProgramDayConfigurationView switchedOutputGraph =
                layOut(new SwitchedOutputProgramDayConfigurationView(context), 100, 100);
        // Both graphs are drawn once for each orientation the enum has.
        for (ProgramDayGraphView.Orientation orientation : ProgramDayGraphView.Orientation.values()) {
            temperatureGraph.setOrientation(orientation);
            draw(temperatureGraph);
            switchedOutputGraph.setOrientation(orientation);
            draw(switchedOutputGraph);
        }

        // a double slider from attributes with a range and no thumb
        DoubleSeekBar doubleSeekBar = new DoubleSeekBar(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progressSrc, "@drawable/bar_progress")
                .addAttribute(R.attr.minProgress, "20")
                .addAttribute(R.attr.maxProgress, "80")
                .build());
        // The range from the attributes must still hold after measuring and layout.
        layOut(doubleSeekBar, 200, 40);
        assertEquals(20, doubleSeekBar.getMinProgress());
        assertEquals(80, doubleSeekBar.getMaxProgress());
    }

    @Test
    public void widgetsLaidOutAtZeroSize() {
        Context context = RuntimeEnvironment.getApplication();

        // Zero width with a real height; the test passes if measuring and layout do not throw.
        layOut(new TemperatureLog(context), 0, 100);

        CircleClipView circleClipView = new CircleClipView(context);
        // Given a parent before its layout, as it has inside the screens.
        new FrameLayout(context).addView(circleClipView);
        layOut(circleClipView, 0, 48);

        // Bounds with zero height.
        new ThermostatDrawable(0.5f, 0.5f, 0.4f, 0.3f, Color.WHITE, Color.GRAY).setBounds(0, 0, 100, 0);
    }

    /** Built in code, without slider thumbs: a slider for each temperature segment, two for each switched one. */
    @Test
    public void programDayConfigurationSwitchesBetweenProgramTypes() {
        ProgramDayConfigurationFrameLayout layout = new ProgramDayConfigurationFrameLayout(RuntimeEnvironment.getApplication());

        // Set first as a temperature program and then switched, so the sliders of one type must be
        // replaced by those of the other.
        layout.setSegments(new TemperatureProgram(0, null), 0);
        layout.setSegments(new SwitchedOutputProgram(1, null), 0);
        // The same child view group is kept and refilled: switching back changes its child count
        // in place.
        ViewGroup sliders = (ViewGroup) layout.getChildAt(1);
        assertEquals(2 * SwitchedOutputProgram.SEGMENT_COUNT, sliders.getChildCount());

        layout.setSegments(new TemperatureProgram(0, null), 0);
        assertEquals(TemperatureProgram.SEGMENT_COUNT, sliders.getChildCount());
    }

    /** The drawables of widgets with padding are drawn inside the padding, where the thumbs are. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paddedWidgetsDrawInsideTheirPadding() {
        // Native graphics mode renders real pixels, so a non-zero pixel means something was drawn
        // there.
        Context context = RuntimeEnvironment.getApplication();

        CustomProgressBar progressBar = new CustomProgressBar(context);
        progressBar.setPadding(20, 20, 20, 20);
        progressBar.setBackgroundDrawable(R.drawable.bar_background);
        // (30, 30) lies 10 px inside the 20 px padding, in the content area.
        assertNotEquals(0, draw(layOut(progressBar, 200, 60)).getPixel(30, 30));

        // a drawable given after the layout
        CustomProgressBar laidOutProgressBar = layOut(new CustomProgressBar(context), 200, 60);
        // A drawable given after layout must still be sized to the view.
        laidOutProgressBar.setBackgroundDrawable(R.drawable.bar_background);
        assertNotEquals(0, draw(laidOutProgressBar).getPixel(30, 30));

        DoubleSeekBar doubleSeekBar = new DoubleSeekBar(context);
        doubleSeekBar.setPadding(20, 20, 20, 20);
        doubleSeekBar.setProgressDrawable(R.drawable.bar_progress);
        doubleSeekBar.setMaxProgress(100);
        assertNotEquals(0, draw(layOut(doubleSeekBar, 200, 60)).getPixel(30, 30));

        // the bar of a slider at half progress ends in the middle of the width inside its padding
        SliderBar slider = new SliderBar(context);
        slider.setPadding(20, 0, 0, 0);
        slider.setBackgroundDrawable(R.drawable.bar_background);
        slider.setSliderHeight(8);
        // The content runs from x = 20 to 200, which is 180 px, so half progress ends at 20 + 90 =
        // 110. At mid-height y = 20, x = 100 is on the bar and x = 120 is past it.
        Bitmap sliderPixels = draw(layOut(slider, 200, 40));
        assertNotEquals(0, sliderPixels.getPixel(100, 20));
        assertEquals(0, sliderPixels.getPixel(120, 20));

        TemperatureProgramDayGraphView graph = new TemperatureProgramDayGraphView(context);
        graph.setPadding(20, 20, 20, 20);
        graph.setFillDrawable(R.drawable.graph_fill);
        graph.setSegments(new TemperatureProgram(0, null), 0);
        // (25, 25) lies just inside the 20 px padding, where the fill is drawn.
        assertNotEquals(0, draw(layOut(graph, 200, 100)).getPixel(25, 25));
    }
}
