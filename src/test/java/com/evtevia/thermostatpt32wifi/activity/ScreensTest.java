package com.evtevia.thermostatpt32wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.thermostatpt32wifi.Host;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.widget.ActivityIndicator;
import com.evtevia.thermostatpt32wifi.widget.CircleClipView;
import com.evtevia.thermostatpt32wifi.widget.CustomSeekBar;
import com.evtevia.thermostatpt32wifi.widget.DoubleSeekBar;
import com.evtevia.thermostatpt32wifi.widget.ImageRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.ProgramDayConfigurationFrameLayout;
import com.evtevia.thermostatpt32wifi.widget.TemperatureProgramDayGraphView;
import com.evtevia.thermostatpt32wifi.widget.TextRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.ThermostatControl;
import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 6: with no device connected, each screen opens with its resources, resumes and lays out its views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T open(Host host, Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        host.run(200);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        return activity;
    }

    /** The view is there, of the class the code casts it to, and laid out with a size. */
    private static void assertView(View view, Class<?> viewClass) {
        assertTrue(String.valueOf(view), viewClass.isInstance(view) && view.getWidth() > 0 && view.getHeight() > 0);
    }

    private static void assertScreen(Activity activity, int checkedButton) {
        assertView(activity.findViewById(R.id.circle_clip_view), CircleClipView.class);
        assertView(activity.findViewById(R.id.activity_indicator), ActivityIndicator.class);
        assertTrue(((RadioButton) activity.findViewById(checkedButton)).isChecked());
    }

    @Test
    public void splashMainSettingsAndGraphScreensOpen() {
        Host host = new Host();

        SplashActivity splash = open(host, SplashActivity.class);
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
        assertEquals(9, programList.getAdapter().getCount());
        programList.getChildAt(0).findViewById(R.id.program_container).performClick();
        host.run(200);

        assertSame(programs.getDaysFragment(), programs.getAttachedFragment());
        ListView dayList = (ListView) programs.findViewById(R.id.days_list_view);
        assertEquals(7, dayList.getAdapter().getCount());
        assertView(dayList.getChildAt(2).findViewById(R.id.temperature_program_day_graph_view), TemperatureProgramDayGraphView.class);
        dayList.getChildAt(2).findViewById(R.id.day_container).performClick();
        host.run(200);

        assertSame(programs.getSegmentsFragment(), programs.getAttachedFragment());
        assertEquals(2, programs.getSegmentsFragment().getDayIndex());
        assertView(programs.findViewById(R.id.program_day_configuration_frame_layout), ProgramDayConfigurationFrameLayout.class);
        assertView(programs.findViewById(R.id.up_image_button), View.class);
        programs.findViewById(R.id.table_radio_button).performClick();
        host.run(200);
        ListView segmentList = (ListView) programs.findViewById(R.id.segments_list_view);
        assertEquals(TemperatureProgram.SEGMENT_COUNT, segmentList.getAdapter().getCount());
        assertView(segmentList.getChildAt(0).findViewById(R.id.temperature_custom_seek_bar), CustomSeekBar.class);
    }
}
