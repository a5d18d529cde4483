/*
 * Drives the main thermostat screen. It shows one thermostat element's set and current
 * temperature, its mode (auto, manual, off, holiday, summer) and its selected program, and sends
 * the user's edits back. loadContent reads the element, holiday mode, summer mode and programs
 * from mDatabase, works out mSelectedMode and calls updateLayout, which fades widgets in or out
 * for that mode. A layout listener then places every widget in proportion to the container size.
 * User edits on the pickers, the dial and the plus/minus buttons write to mDatabase and then ask
 * mConnection to send. Mode switches go through SetModeTask so that the element, holiday and
 * summer settings are sent in a fixed order. Local broadcasts from the protocol service make the
 * screen request or reload data.
 */
package com.evtevia.thermostatpt32wifi.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.HolidayMode;
import com.evtevia.elektrobockprotocol.model.OddEvenModePT32;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.SummerMode;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.utils.BackgroundUtils;
import com.evtevia.thermostatpt32wifi.utils.RepeatListener;
import com.evtevia.thermostatpt32wifi.utils.TextUtils;
import com.evtevia.thermostatpt32wifi.widget.ImageRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.TextRoundPicker;
import com.evtevia.thermostatpt32wifi.widget.ThermostatControl;
import com.evtevia.thermostatpt32wifi.widget.ThermostatDrawable;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

public class MainActivity extends BaseActivity {
    /**
     * Receives the local broadcasts registered in registerBroadcasts and maps each action either
     * to a fresh element request or to a full reload through loadContent.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "BroadcastReceiver.onReceive(): action: " + action);

            // The case strings must match the actions added to the IntentFilter in
            // registerBroadcasts; any registered action without a case only reaches the warning
            // log in default.
            switch (action) {
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_READY":
                    // Once the service reports ready, asks it for the element; reloading the
                    // screen is left to the broadcasts that follow.
                    updateElement();
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_WORKING_STATE":
                    // The working state is only logged; the screen does not react to it.
                    boolean value = intent.getBooleanExtra("value", false);

                    Log.d(TAG, "BroadcastReceiver.onReceive(): working: " + value);
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONSTANT":
                    String id = intent.getStringExtra("id");
                    // Only the temperature limits and holiday mode lead to a reload; any other
                    // constant, or an id that fromId cannot map, is ignored.
                    ElektrobockConstant elektrobockConstant = ElektrobockConstant.fromId(id);

                    if (elektrobockConstant != null) {
                        switch (elektrobockConstant) {
                            case MIN_TEMPERATURE:
                            case MAX_TEMPERATURE:
                                // A reload is needed here because loadContent copies the new
                                // limits into the dial with setMin and setMax.
                                loadContent();
                                break;
                            case HOLIDAY_MODE:
                                loadContent();
                                break;
                        }
                    }
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_ELEMENT":
                    Element.Type type = (Element.Type)intent.getSerializableExtra("type");
                    int elementId = intent.getIntExtra("id", -1);

                    // Only the thermostat element types with id -1 are shown on this screen, so a
                    // broadcast for any other element is just logged.
                    if ((type == Element.Type.PH_PT32_WIFI || type == Element.Type.PH_PKXX) &&
                            elementId == -1) {
                        loadContent();
                    } else {
                        Log.e(TAG, "onReceive(): unknown element: type: " + type + ", id: " + elementId);
                    }
                    break;
                default:
                    Log.w(TAG, "onReceive(): received unknown broadcast: " + action);
                    break;
            }
        }
    }

    /**
     * Mode indices must match the order of the bitmaps added to mModeImageRoundPicker in
     * setupLayout, because a picker position is stored straight into mSelectedMode and the
     * reverse. For example, position 3 is the holiday icon and Mode.HOLIDAY.
     */
    private static class Mode {
        public static final int AUTO = 0;
        public static final int MANUAL = 1;
        public static final int OFF = 2;
        public static final int HOLIDAY = 3;
        public static final int SUMMER = 4;
    }

    /**
     * SetModeTask runs these steps in the ascending order of their values. The element is enabled
     * first, then the old holiday or summer mode is turned off, then the new one is turned on, and
     * the element is disabled last.
     */
    private static class ModeAction {
        public static final int ENABLE_ELEMENT = 0;
        public static final int DISABLE_HOLIDAY_MODE = 1;
        public static final int DISABLE_SUMMER_MODE = 2;
        public static final int ENABLE_HOLIDAY_MODE = 3;
        public static final int ENABLE_SUMMER_MODE = 4;
        public static final int DISABLE_ELEMENT = 5;
    }

    private static final String TAG = MainActivity.class.getName();

    /**
     * Layout ratios against the container height. The centre of the circles sits at 36% of the
     * height, and each radius is a fraction of the height, so the dial scales with the screen. The
     * same numbers go to ThermostatDrawable and to positionThermostatWidgets, so the drawn rings
     * and the placed widgets line up.
     */
    private static final float VERTICAL_CENTER = 0.36f;
    private static final float OUTER_RADIUS = 0.58f;
    private static final float MIDDLE_RADIUS = 0.43f;
    private static final float INNER_RADIUS = 0.27f;

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this activity to the front of
     * its task instead of stacking a second copy.
     */
    public static Intent newIntent(Context context) {
        Log.d(TAG, "newIntent()");

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    public static void start(Context context) {
        Log.d(TAG, "start()");

        Intent intent = newIntent(context);

        context.startActivity(intent);
    }

    /**
     * Used only for a short buzz each time the dial temperature changes.
     */
    private Vibrator mVibrator;

    private ViewGroup mThermostatContainer;
    private TextRoundPicker mProgramTextRoundPicker;
    private ImageRoundPicker mModeImageRoundPicker;
    private ViewGroup mHolidayUntilContainer;
    private TextView mHolidayDateTextView;
    private TextView mHolidayTimeTextView;
    private TextView mThermostatTitleTextView;
    private TextView mSetTemperatureTextView;
    private TextView mCurrentTemperatureTextView;
    private ImageView mHeatingImageView;
    private ImageView mPlusImageView;
    private ImageView mMinusImageView;
    private TextView mOffTextView;
    private TextView mSummerTextView;
    private ThermostatControl mThermostatControl;
    private ImageView mLogoImageView;
    private ThermostatDrawable mThermostatDrawable;

    /**
     * Mirrors the element's switchedOutput flag. When the device is connected in a heating-capable
     * mode, updateLayout shows the heating icon only while this is true.
     */
    protected boolean mIsSwitchedOutput;
    /**
     * Holds one of the Mode constants. It is the single input from which updateLayout decides
     * which widgets are visible.
     */
    private int mSelectedMode;

    private Element mElement;
    /**
     * Programs behind the program picker's positions. onProgramChanged turns a picker position
     * into a program id with mPrograms.get(position).
     */
    private List<Program> mPrograms;
    private HolidayMode mHolidayMode;
    private SummerMode mSummerMode;

    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    /**
     * Created in the constructor and never replaced, so the same receiver object can later be
     * unregistered. The condition belongs to mSetModeLock, and SetModeTask and its UI-thread
     * callback must hold that lock around await and signalAll.
     */
    private final MainActivity.BroadcastReceiver mReceiver;
    private final Lock mSetModeLock;
    private final Condition mElementEnabled;
    /**
     * Counts calls to positionThermostatWidgets so that only the first call asks for one extra
     * pass; it is never reset.
     */
    private int mThermostatLayoutCount;

    public MainActivity() {
        mReceiver = new MainActivity.BroadcastReceiver();
        mSetModeLock = new ReentrantLock();
        mElementEnabled = mSetModeLock.newCondition();
    }

    /**
     * Finds every view, builds the bitmaps for the mode picker and wires all listeners. Listeners
     * read mElement and mHolidayMode, which are only filled by loadContent, so those callbacks
     * rely on content having been loaded first.
     */
    @Override
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");

        super.setupLayout();

        mIsSwitchedOutput = false;
        mSelectedMode = Mode.AUTO;
        mPrograms = new ArrayList<>();
        mThermostatLayoutCount = 0;

        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // These patterns are also used to show the holiday end date and time, for example 5.3.2024
        // and 7:05 with a 24-hour clock.
        mDateFormat = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
        mTimeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

        mThermostatContainer = (ViewGroup) findViewById(R.id.thermostat_container);
        mProgramTextRoundPicker = (TextRoundPicker) findViewById(R.id.program_text_round_picker);
        mModeImageRoundPicker = (ImageRoundPicker) findViewById(R.id.mode_image_round_picker);
        mHolidayUntilContainer = (ViewGroup) findViewById(R.id.holiday_until_container);
        mHolidayDateTextView = (TextView) findViewById(R.id.holiday_date_text_view);
        mHolidayTimeTextView = (TextView) findViewById(R.id.holiday_time_text_view);
        mThermostatTitleTextView = (TextView) findViewById(R.id.thermostat_title_text_view);
        mSetTemperatureTextView = (TextView) findViewById(R.id.set_temperature_text_view);
        mCurrentTemperatureTextView = (TextView) findViewById(R.id.current_temperature_text_view);
        mHeatingImageView = (ImageView) findViewById(R.id.heating_image_view);
        mPlusImageView = (ImageView) findViewById(R.id.plus_image_view);
        mMinusImageView = (ImageView) findViewById(R.id.minus_image_view);
        mOffTextView = (TextView) findViewById(R.id.off_text_view);
        mSummerTextView = (TextView) findViewById(R.id.summer_text_view);
        mThermostatControl = (ThermostatControl) findViewById(R.id.thermostat_control);
        mLogoImageView = (ImageView) findViewById(R.id.logo_image_view);

        // The drawable paints the circles in the container background, using the same centre and
        // radius ratios that positionThermostatWidgets uses for the widgets.
        mThermostatDrawable = new ThermostatDrawable(
                VERTICAL_CENTER,
                OUTER_RADIUS,
                MIDDLE_RADIUS,
                INNER_RADIUS,
                ContextCompat.getColor(this, R.color.thermostat_outer_circle),
                ContextCompat.getColor(this, R.color.thermostat_inner_circle)
        );

        mThermostatContainer.setBackground(mThermostatDrawable);

        mProgramTextRoundPicker.setPickerWidth(0.25862068f);
        mProgramTextRoundPicker.setNormalColor(ContextCompat.getColor(this, R.color.normal_text_disabled));
        mProgramTextRoundPicker.setSelectedColor(ContextCompat.getColor(this, R.color.normal_text_enabled));
        mProgramTextRoundPicker.setOnPickerChangeListener(new TextRoundPicker.OnPickerChangeListener() {
            @Override
            public void onStartTrackingTouch(TextRoundPicker picker) {
            }

            @Override
            public void onSelectedItemChanged(TextRoundPicker picker, int selectedItem, boolean fromUser) {
                // Both programmatic and user selections arrive here; onProgramChanged acts only
                // when fromUser is true.
                onProgramChanged(selectedItem, fromUser);
            }

            @Override
            public void onStopTrackingTouch(TextRoundPicker picker) {
            }
        });

        mModeImageRoundPicker.setPickerWidth(0.3488372f);

        List<Bitmap> normalItems = new ArrayList<>();
        List<Bitmap> selectedItems = new ArrayList<>();

        // Each normal bitmap and its selected twin are added in the same order as the Mode
        // constants, so index 0 is auto, 1 manual, 2 off, 3 holiday, 4 summer.
        normalItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_automatic_normal));
        selectedItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_automatic_selected));

        normalItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_manual_normal));
        selectedItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_manual_selected));

        normalItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_off_normal));
        selectedItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_off_selected));

        normalItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_holiday_normal));
        selectedItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_holiday_selected));

        normalItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_summer_normal));
        selectedItems.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_summer_selected));

        mModeImageRoundPicker.setItems(normalItems, selectedItems);
        // Starts on Mode.AUTO until loadContent picks the real mode.
        mModeImageRoundPicker.setSelectedItem(mSelectedMode);
        mModeImageRoundPicker.setOnPickerChangeListener(new ImageRoundPicker.OnPickerChangeListener() {
            @Override
            public void onStartTrackingTouch(ImageRoundPicker picker) {
            }

            @Override
            public void onSelectedItemChanged(ImageRoundPicker picker, int selectedItem, boolean fromUser) {
                // onModeChanged always records the new position in mSelectedMode and refreshes the
                // layout, but it changes and sends device settings only for user selections.
                onModeChanged(selectedItem, fromUser);
            }

            @Override
            public void onStopTrackingTouch(ImageRoundPicker picker) {
            }
        });

        // The earliest date the picker offers is now, cut to the whole minute, plus one minute.
        // For example, at 14:30:45 that is 14:31:00 today.
        mHolidayDateTextView.setOnClickListener(view -> {
            // min date for date picker is one minute from now
            Calendar minDate = Calendar.getInstance();
            minDate.set(SECOND, 0);
            minDate.set(MILLISECOND, 0);
            minDate.add(MINUTE, 1);

            Calendar endDate;

            // If the stored end date has already passed, the picker opens one week past the
            // minimum date instead of on a date it would not allow. Otherwise it opens on the
            // current end date, which is also highlighted.
            if (minDate.after(mHolidayMode.endDate)) {
                // we are beyond holiday mode end date, set new end date for one week from now
                endDate = (Calendar) minDate.clone();
                endDate.add(DATE, 7);
            } else {
                // otherwise use current end date as initial date for date picker
                endDate = mHolidayMode.endDate;
            }

            int year = endDate.get(YEAR);
            int month = endDate.get(MONTH);
            int day = endDate.get(DAY_OF_MONTH);

            DatePickerDialog datePicker = DatePickerDialog.newInstance((DatePickerDialog dialog, int newYear, int newMonth, int newDay) -> {
                // The chosen day replaces only the date part of the end date; the time of day is
                // kept and the result is checked again against the current time.
                onHolidayModeDateChanged(newYear, newMonth, newDay);
            }, year, month, day);

            datePicker.setMinDate(minDate);
            datePicker.setHighlightedDays(new Calendar[] { endDate });
            datePicker.show(getFragmentManager(), "datePicker");
        });

        mHolidayTimeTextView.setOnClickListener(view -> {
            // The time picker opens on the current end time in 24-hour form; only the hour and
            // minute are replaced on the existing end date.
            int hour = mHolidayMode.endDate.get(HOUR_OF_DAY);
            int minute = mHolidayMode.endDate.get(MINUTE);

            TimePickerDialog timePicker = TimePickerDialog.newInstance((RadialPickerLayout radialPickerLayout, int newHour, int newMinute) -> {
                onHolidayModeTimeChanged(newHour, newMinute);
            }, hour, minute, true);

            timePicker.show(getFragmentManager(), "timePicker");
        });

        // Each repeat step moves the dial by one unit, which is half a degree as shown, and the
        // value is saved and sent only once when the repeat finishes. This avoids one send per
        // step.
        mPlusImageView.setOnTouchListener(new RepeatListener(500, 100, new RepeatListener.OnRepeatListener() {
            @Override
            public void onClick(View view) {
                // The mode must change before setTemperature. onTemperatureChanged shows the
                // element's autoTemperature instead of the dial value whenever the mode is still
                // AUTO and the change was not from a touch, so the new value would not be
                // displayed otherwise.
                if (!mHolidayMode.enabled && mElement.mode == Element.Mode.AUTO) {
                    // temporary switch mode to manual if current mode is auto
                    mElement.mode = Element.Mode.AUTO_TEMPORARY_MANUAL;
                }

                int temperature = mThermostatControl.getTemperature();

                mThermostatControl.setTemperature(++temperature);
            }

            @Override
            public void onRepeatFinished(View view) {
                saveAndSendTemperature();
            }
        }));
        mMinusImageView.setOnTouchListener(new RepeatListener(500, 100, new RepeatListener.OnRepeatListener() {
            @Override
            public void onClick(View view) {
                // The same change of mode as for the plus button, so that the lowered value is the
                // one displayed.
                if (!mHolidayMode.enabled && mElement.mode == Element.Mode.AUTO) {
                    // temporary switch mode to manual if current mode is auto
                    mElement.mode = Element.Mode.AUTO_TEMPORARY_MANUAL;
                }

                int temperature = mThermostatControl.getTemperature();

                mThermostatControl.setTemperature(--temperature);
            }

            @Override
            public void onRepeatFinished(View view) {
                saveAndSendTemperature();
            }
        }));

        // Default dial range in half-degree units, 2 to 39 degrees as shown. loadContent replaces
        // it with the limits stored in the database.
        mThermostatControl.setMin(4);
        mThermostatControl.setMax(78);
        mThermostatControl.setPrimaryColor(ContextCompat.getColor(this, R.color.thermostat_primary_color));
        mThermostatControl.setSecondaryColor(ContextCompat.getColor(this, R.color.thermostat_secondary_color));
        mThermostatControl.setHandleSize(getResources().getDimensionPixelSize(R.dimen.thermostat_handle_size));
        mThermostatControl.setBorderWidth(getResources().getDimensionPixelSize(R.dimen.thermostat_border_width));
        mThermostatControl.setOnThermostatChangeListener(new ThermostatControl.OnThermostatChangeListener() {
            @Override
            public void onStartTrackingTouch(ThermostatControl thermostatControl) {
            }

            @Override
            public void onTemperatureChanged(ThermostatControl thermostatControl, int min, int max, int temperature, boolean fromUser) {
                if (mVibrator.hasVibrator()) {
                    mVibrator.vibrate(50);
                }

                // Maps the temperature to 0..1 across the range for the background gradient. For
                // example, with min 10, max 60 and temperature 35 the offset is 25 / 50 = 0.5.
                // Equal limits fall back to 0.5 rather than dividing by zero.
                float offset = min != max ? (float)(temperature - min) / (max - min) : 0.5f;

                ThermostatPT32WiFi.setBackgroundColors(BackgroundUtils.getGradientColors(offset));

                // In plain AUTO mode a non-touch change shows the program's autoTemperature, not
                // the dial position. Touch changes, holiday mode and other modes show the dial
                // value.
                int systemTemperature = !mHolidayMode.enabled && mElement.mode == Element.Mode.AUTO && !fromUser ?
                        mElement.autoTemperature :
                        temperature;

                // Stored temperatures are in half-degree steps, so a value of 43 is shown as 21.5
                // degrees.
                mSetTemperatureTextView.setText(TextUtils.appendDegreesSymbol(0.5f * systemTemperature));
            }

            @Override
            public void onStopTrackingTouch(ThermostatControl thermostatControl) {
                Log.d(TAG, "onStopTrackingTouch(): thermostat");
                // A drag is saved and sent once when the touch ends, not on every intermediate
                // value.
                saveAndSendTemperature();
            }
        });
        mThermostatTitleTextView.setOnClickListener(view -> {
            showManualSnackBar();
        });
        mLogoImageView.setOnClickListener(view -> {
            showWebsiteSnackBar();
        });
    }

    @Override
    public void updateLayout() {
        Log.d(TAG, "updateLayout()");

        ViewTreeObserver viewTreeObserver = mThermostatContainer.getViewTreeObserver();

        // The listener removes itself after one call, so each updateLayout gives exactly one extra
        // placement pass once the container has its size.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                positionThermostatWidgets();
                mThermostatContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        super.updateLayout();

        // Each widget's running fade is cleared first, so a new fade does not overlap an earlier
        // one when modes switch quickly.
        mProgramTextRoundPicker.clearAnimation();

        // While the container is still hidden during the delay set in onCreate, visibilities are
        // set directly without animation. Once it is shown, changes fade in or out.
        if (mThermostatContainer.getVisibility() == View.INVISIBLE) {
            mProgramTextRoundPicker.setVisibility(mSelectedMode == Mode.AUTO ? View.VISIBLE : View.GONE);
        } else {
            if (mSelectedMode == Mode.AUTO && mProgramTextRoundPicker.getVisibility() == View.GONE) {
                mProgramTextRoundPicker.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mProgramTextRoundPicker.setVisibility(View.VISIBLE);
            }

            if (mSelectedMode != Mode.AUTO && mProgramTextRoundPicker.getVisibility() == View.VISIBLE) {
                mProgramTextRoundPicker.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mProgramTextRoundPicker.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The mode is checked again when the fade-out ends because the user may
                        // have switched back to AUTO meanwhile. Hiding it then would leave the
                        // picker gone in AUTO.
                        if (mSelectedMode != Mode.AUTO) {
                            mProgramTextRoundPicker.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        mHolidayUntilContainer.clearAnimation();

        if (mThermostatContainer.getVisibility() == View.INVISIBLE) {
            // The holiday end date and time row is shown only in HOLIDAY mode.
            mHolidayUntilContainer.setVisibility(mSelectedMode == Mode.HOLIDAY ? View.VISIBLE : View.GONE);
        } else {
            if (mSelectedMode == Mode.HOLIDAY && mHolidayUntilContainer.getVisibility() == View.GONE) {
                mHolidayUntilContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mHolidayUntilContainer.setVisibility(View.VISIBLE);
            }

            if (mSelectedMode != Mode.HOLIDAY && mHolidayUntilContainer.getVisibility() == View.VISIBLE) {
                mHolidayUntilContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mHolidayUntilContainer.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mSelectedMode != Mode.HOLIDAY) {
                            mHolidayUntilContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        mSetTemperatureTextView.clearAnimation();
        mPlusImageView.clearAnimation();
        mMinusImageView.clearAnimation();

        if (mThermostatContainer.getVisibility() == View.INVISIBLE) {
            // The target temperature and the plus/minus buttons exist only in the modes where a
            // temperature can be set: manual, auto and holiday. They are hidden in OFF and SUMMER.
            if (mSelectedMode == Mode.MANUAL || mSelectedMode == Mode.AUTO || mSelectedMode == Mode.HOLIDAY) {
                mSetTemperatureTextView.setVisibility(View.VISIBLE);
                mPlusImageView.setVisibility(View.VISIBLE);
                mMinusImageView.setVisibility(View.VISIBLE);
            } else {
                mSetTemperatureTextView.setVisibility(View.GONE);
                mPlusImageView.setVisibility(View.GONE);
                mMinusImageView.setVisibility(View.GONE);
            }
        } else {
            if ((mSelectedMode == Mode.MANUAL || mSelectedMode == Mode.AUTO || mSelectedMode == Mode.HOLIDAY)) {
                if (mSetTemperatureTextView.getVisibility() == View.GONE) {
                    mSetTemperatureTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                    mSetTemperatureTextView.setVisibility(View.VISIBLE);
                }
                if (mPlusImageView.getVisibility() == View.GONE) {
                    mPlusImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                    mPlusImageView.setVisibility(View.VISIBLE);
                }
                if (mMinusImageView.getVisibility() == View.GONE) {
                    mMinusImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                    mMinusImageView.setVisibility(View.VISIBLE);
                }
            }
            if (mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.AUTO && mSelectedMode != Mode.HOLIDAY) {
                if (mSetTemperatureTextView.getVisibility() == View.VISIBLE) {
                    mSetTemperatureTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    mSetTemperatureTextView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The mode is checked again for the same reason as for the program
                            // picker: a fast switch back must not hide a widget that belongs to
                            // the new mode.
                            if (mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.AUTO && mSelectedMode != Mode.HOLIDAY) {
                                mSetTemperatureTextView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                if (mPlusImageView.getVisibility() == View.VISIBLE) {
                    mPlusImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    mPlusImageView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.AUTO && mSelectedMode != Mode.HOLIDAY) {
                                mPlusImageView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                if (mMinusImageView.getVisibility() == View.VISIBLE) {
                    mMinusImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    mMinusImageView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.AUTO && mSelectedMode != Mode.HOLIDAY) {
                                mMinusImageView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }
        }

        mCurrentTemperatureTextView.clearAnimation();

        if (mThermostatContainer.getVisibility() == View.INVISIBLE) {
            // The current room temperature needs a live connection and is hidden only in OFF,
            // since it is shown in every other mode, summer included.
            mCurrentTemperatureTextView.setVisibility(mIsConnected && (mSelectedMode == Mode.AUTO || mSelectedMode == Mode.MANUAL || mSelectedMode == Mode.HOLIDAY || mSelectedMode == Mode.SUMMER) ?
                    View.VISIBLE :
                    View.GONE);
        } else {
            if (mIsConnected && (mSelectedMode == Mode.AUTO || mSelectedMode == Mode.MANUAL || mSelectedMode == Mode.HOLIDAY || mSelectedMode == Mode.SUMMER) &&
                    mCurrentTemperatureTextView.getVisibility() == View.GONE) {
                mCurrentTemperatureTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mCurrentTemperatureTextView.setVisibility(View.VISIBLE);
            }
            if ((!mIsConnected || (mSelectedMode != Mode.AUTO && mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.HOLIDAY && mSelectedMode != Mode.SUMMER)) &&
                    mCurrentTemperatureTextView.getVisibility() == View.VISIBLE) {
                mCurrentTemperatureTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mCurrentTemperatureTextView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!mIsConnected || (mSelectedMode != Mode.AUTO && mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.HOLIDAY && mSelectedMode != Mode.SUMMER)) {
                            mCurrentTemperatureTextView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        mHeatingImageView.clearAnimation();

        if (mThermostatContainer.getVisibility() == View.INVISIBLE) {
            // The heating icon needs a connection and the element's switched output flag, on top
            // of the same non-OFF modes as the current temperature.
            mHeatingImageView.setVisibility(mIsConnected && mIsSwitchedOutput && (mSelectedMode == Mode.AUTO || mSelectedMode == Mode.MANUAL || mSelectedMode == Mode.HOLIDAY || mSelectedMode == Mode.SUMMER) ?
                    View.VISIBLE :
                    View.GONE);
        } else {
            if (mIsConnected && mIsSwitchedOutput && (mSelectedMode == Mode.AUTO || mSelectedMode == Mode.MANUAL || mSelectedMode == Mode.HOLIDAY || mSelectedMode == Mode.SUMMER) &&
                    mHeatingImageView.getVisibility() == View.GONE) {
                mHeatingImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mHeatingImageView.setVisibility(View.VISIBLE);
            }
            if ((!mIsConnected || !mIsSwitchedOutput || (mSelectedMode != Mode.AUTO && mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.HOLIDAY && mSelectedMode != Mode.SUMMER)) &&
                    mHeatingImageView.getVisibility() == View.VISIBLE) {
                mHeatingImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mHeatingImageView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!mIsConnected || !mIsSwitchedOutput || (mSelectedMode != Mode.AUTO && mSelectedMode != Mode.MANUAL && mSelectedMode != Mode.HOLIDAY && mSelectedMode != Mode.SUMMER)) {
                            mHeatingImageView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        mOffTextView.clearAnimation();

        if (mThermostatContainer.getVisibility() == View.INVISIBLE) {
            // The OFF label replaces the temperature readouts in OFF mode.
            mOffTextView.setVisibility(mSelectedMode == Mode.OFF ? View.VISIBLE : View.GONE);
        } else {
            if (mSelectedMode == Mode.OFF && mOffTextView.getVisibility() == View.GONE) {
                mOffTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mOffTextView.setVisibility(View.VISIBLE);
            }

            if (mSelectedMode != Mode.OFF && mOffTextView.getVisibility() == View.VISIBLE) {
                mOffTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mOffTextView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mSelectedMode != Mode.OFF) {
                            mOffTextView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        mSummerTextView.clearAnimation();

        if (mThermostatContainer.getVisibility() == View.INVISIBLE) {
            // The SUMMER label takes the place of the target temperature in summer mode.
            mSummerTextView.setVisibility(mSelectedMode == Mode.SUMMER ? View.VISIBLE : View.GONE);
        } else {
            if (mSelectedMode == Mode.SUMMER && mSummerTextView.getVisibility() == View.GONE) {
                mSummerTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mSummerTextView.setVisibility(View.VISIBLE);
            }

            if (mSelectedMode != Mode.SUMMER && mSummerTextView.getVisibility() == View.VISIBLE) {
                mSummerTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mSummerTextView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mSelectedMode != Mode.SUMMER) {
                            mSummerTextView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        // The outer ring belongs to the program picker, so it is drawn only in AUTO. The dial
        // handle appears only where the target can be dragged.
        mThermostatDrawable.setOuterVisible(mSelectedMode == Mode.AUTO);
        mThermostatControl.setHandleVisible(mSelectedMode == Mode.AUTO || mSelectedMode == Mode.MANUAL || mSelectedMode == Mode.HOLIDAY);
    }

    @Override
    public void loadContent() {
        Log.d(TAG, "loadContent()");

        super.loadContent();

        // The thermostat element is always stored under id -1; the broadcast handler filters on
        // the same id.
        mElement = mDatabase.getElement(Element.Type.PH_PT32_WIFI, -1);
        mHolidayMode = (HolidayMode) mDatabase.getConstant(ElektrobockConstant.HOLIDAY_MODE);

        // With no stored holiday mode, a disabled default with no end date is used, so later code
        // can read its fields without a null check.
        if (mHolidayMode == null) {
            mHolidayMode = new HolidayMode(false, null, 40);
        }

        mSummerMode = (SummerMode) mDatabase.getConstant(ThermostatPT32Constant.SUMMER_MODE);

        Log.d(TAG, "loadContent(): element: " + mElement);

        // With no end date, one week from now is used, cut to the whole minute. For example,
        // 14:30:45 on the 1st becomes 14:30:00 on the 8th.
        if (mHolidayMode.endDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(SECOND, 0);
            calendar.set(MILLISECOND, 0);

            mHolidayMode.endDate = calendar;
            mHolidayMode.endDate.add(DATE, 7);
        }

        mHolidayDateTextView.setText(mDateFormat.format(mHolidayMode.endDate.getTime()));
        mHolidayTimeTextView.setText(mTimeFormat.format(mHolidayMode.endDate.getTime()));

        OddEvenModePT32 oddEvenMode = (OddEvenModePT32) mDatabase.getConstant(ThermostatPT32Constant.ODD_EVEN_MODE);

        // With odd-even mode on, the picker holds only the element's current program as a single
        // item at position 0, so mPrograms holds just that program too.
        if (oddEvenMode == OddEvenModePT32.ON) {
            // just set selected program to TextRoundPicker if odd-even is on
            Program program = mDatabase.getProgram(mElement.program);

            mPrograms.clear();
            mPrograms.add(program);

            mProgramTextRoundPicker.setItems(Collections.singletonList(Program.getDisplayName(this, program)));
            mProgramTextRoundPicker.setSelectedItem(0);
        } else {
            mPrograms.clear();
            // The list from the database replaces the list that was just cleared. Picker position
            // i is read later as mPrograms.get(i), so the list and the picker items must keep the
            // same order.
            mPrograms = mDatabase.getPrograms(Program.Type.TEMPERATURE);

            List<String> programDisplayNames = new ArrayList<>();
            int selectedTextPosition = 0;

            for (int i = 0; i < mPrograms.size(); i++) {
                Program program = mPrograms.get(i);

                // do not add day programs
                if (program.type == Program.Type.TEMPERATURE) {
                    programDisplayNames.add(Program.getDisplayName(this, program));

                    // The picker is set to the element's current program; it stays at position 0
                    // if no id matches.
                    if (mElement.program == program.id) {
                        selectedTextPosition = i;
                    }
                }
            }

            mProgramTextRoundPicker.setItems(programDisplayNames);
            mProgramTextRoundPicker.setSelectedItem(selectedTextPosition);
        }

        mCurrentTemperatureTextView.setText(TextUtils.appendDegreesSymbol(mElement.currentTemperature));

        int minTemperature = mDatabase.getIntConstant(ElektrobockConstant.MIN_TEMPERATURE);
        int maxTemperature = mDatabase.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE);

        mThermostatControl.setMin(minTemperature);
        mThermostatControl.setMax(maxTemperature);

        // Priority when choosing the mode: a disabled element is OFF whatever else is set, then an
        // enabled holiday mode, then summer mode, and only then the element's own mode.
        if (!mElement.enabled) {
            mSelectedMode = Mode.OFF;
        } else if (mHolidayMode.enabled) {
            mSelectedMode = Mode.HOLIDAY;
            mThermostatControl.setTemperature(mHolidayMode.temperature);
        } else if (mSummerMode == SummerMode.ON) {
            mSelectedMode = Mode.SUMMER;
        } else {
            switch (mElement.mode) {
                case MANUAL:
                    mSelectedMode = Mode.MANUAL;
                    mThermostatControl.setTemperature(mElement.manualTemperature);
                    mSetTemperatureTextView.setText(TextUtils.appendDegreesSymbol(0.5f * mElement.manualTemperature));
                    break;
                case AUTO:
                // A temporary manual override is still shown as AUTO, with the dial on
                // autoTemperature, which the override path in saveAndSendTemperature also writes.
                case AUTO_TEMPORARY_MANUAL:
                    mSelectedMode = Mode.AUTO;
                    mThermostatControl.setTemperature(mElement.autoTemperature);
                    mSetTemperatureTextView.setText(TextUtils.appendDegreesSymbol(0.5f * mElement.autoTemperature));
                    break;
            }
        }

        // The same 0..1 gradient mapping as in the dial listener, using the loaded limits and the
        // final dial value. Equal limits again give 0.5.
        float offset = minTemperature != maxTemperature ?
                (float)(mThermostatControl.getTemperature() - minTemperature) / (maxTemperature - minTemperature) :
                0.5f;

        ThermostatPT32WiFi.setBackgroundColors(BackgroundUtils.getGradientColors(offset));

        // Programmatic selection reaches onModeChanged with fromUser false, which only stores the
        // mode and refreshes the layout.
        mModeImageRoundPicker.setSelectedItem(mSelectedMode);

        if (mIsSwitchedOutput != mElement.switchedOutput) {
            mIsSwitchedOutput = mElement.switchedOutput;
        }

        // Called last so that visibility uses the final mSelectedMode and mIsSwitchedOutput.
        updateLayout();
    }

    @Override
    protected void registerBroadcasts() {
        Log.d(TAG, "registerBroadcasts()");

        super.registerBroadcasts();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_READY");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_WORKING_STATE");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONSTANT");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_ELEMENT");

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts()");

        super.unregisterBroadcasts();

        // The same mReceiver instance that was registered is removed, which is why it is a final
        // field.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        // The activity index and layout resource are configured before the base onCreate runs.
        setActivityIndex(0);
        setLayoutResource(R.layout.main_activity);

        super.onCreate(savedInstanceState);

        // The thermostat is kept invisible for one second and then faded in. Until then,
        // updateLayout sets visibilities without animation.
        mThermostatContainer.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(() -> {
            mThermostatContainer.setVisibility(View.VISIBLE);
            mThermostatContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }, 1000);

        // Connects automatically unless the stored DISCONNECTED flag is set. When the application
        // reports itself as new, it connects only while the device network is detected.
        if (!mDatabase.getBooleanConstant("DISCONNECTED") && (!ThermostatPT32WiFi.isNewApplication() || ThermostatPT32WiFi.isInPT32WiFiNetwork())) {
            connect();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        mAnalytics.sendView(R.string.fa_screen_main);

        // A fresh element is requested on resume only over a live connection without a collision.
        if (!mConnection.isCollision() && mConnection.isConnected()) {
            updateElement();
        }
    }

    /**
     * Only asks the connection for the thermostat element (id -1); nothing on the screen changes
     * inside this call.
     */
    private void updateElement() {
        Log.d(TAG, "updateElement()");
        mConnection.getElement(Element.Type.PH_PT32_WIFI, -1);
    }

    /**
     * Places and sizes every widget from the container size, with all lengths taken as fractions
     * of the height. For example, with a 1000 by 600 px container the centre line is at 360 px and
     * the inner radius is 270 px.
     */
    private void positionThermostatWidgets() {
        Log.d(TAG, "positionThermostatWidgets()");

        mThermostatLayoutCount++;

        // on the first pass, position the widgets once more on the next layout pass
        if (mThermostatLayoutCount < 2) {
            ViewTreeObserver viewTreeObserver = mThermostatContainer.getViewTreeObserver();

            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    positionThermostatWidgets();
                    mThermostatContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        int containerWidth = mThermostatContainer.getWidth();
        int containerHeight = mThermostatContainer.getHeight();

        // TextRoundPicker
        int progressRoundPickerSize = Math.round(containerHeight * OUTER_RADIUS * 2);
        // Centres the outer picker on the circle centre. With height 1000 and width 600 its size
        // is 1160, so the left margin is 300 - 580 = -280 and the top margin is 360 - 580 = -220.
        // Negative margins let it reach past the container.
        int progressRoundPickerLeftMargin = Math.round(containerWidth / 2f - progressRoundPickerSize / 2f);
        int progressRoundPickerTopMargin = Math.round(containerHeight * VERTICAL_CENTER - progressRoundPickerSize / 2f);

        ViewGroup.MarginLayoutParams progressRoundPickerLayoutParams =
                (ViewGroup.MarginLayoutParams)mProgramTextRoundPicker.getLayoutParams();

        progressRoundPickerLayoutParams.width = progressRoundPickerSize;
        progressRoundPickerLayoutParams.height = progressRoundPickerSize;

        progressRoundPickerLayoutParams.setMargins(progressRoundPickerLeftMargin,
                progressRoundPickerTopMargin,
                0,
                0);

        mProgramTextRoundPicker.setLayoutParams(progressRoundPickerLayoutParams);
        // The picker draws just its bottom part when the middle circle is wider than the
        // container. In the 1000 by 600 example, 860 > 600, so this is true.
        mProgramTextRoundPicker.setDrawJustBottom(containerHeight * MIDDLE_RADIUS * 2 > containerWidth);

        // ImageRoundPicker
        int modeRoundPickerSize = Math.round(containerHeight * MIDDLE_RADIUS * 2);
        int modeRoundPickerLeftMargin = Math.round(containerWidth / 2f - modeRoundPickerSize / 2f);
        int modeRoundPickerTopMargin = Math.round(containerHeight * VERTICAL_CENTER - modeRoundPickerSize / 2f);

        ViewGroup.MarginLayoutParams modeRoundPickerLayoutParams =
                (ViewGroup.MarginLayoutParams)mModeImageRoundPicker.getLayoutParams();

        modeRoundPickerLayoutParams.width = modeRoundPickerSize;
        modeRoundPickerLayoutParams.height = modeRoundPickerSize;

        modeRoundPickerLayoutParams.setMargins(modeRoundPickerLeftMargin,
                modeRoundPickerTopMargin,
                0,
                0);

        mModeImageRoundPicker.setLayoutParams(modeRoundPickerLayoutParams);

        // The holiday row sits at 79% of the height, 790 px in the example.
        int holidayUntilContainerTopMargin = Math.round(containerHeight * 0.79f);
        ViewGroup.MarginLayoutParams holidayUntilContainerLayoutParams =
            (ViewGroup.MarginLayoutParams)mHolidayUntilContainer.getLayoutParams();

        holidayUntilContainerLayoutParams.setMargins(0, holidayUntilContainerTopMargin, 0, 0);
        mHolidayUntilContainer.setLayoutParams(holidayUntilContainerLayoutParams);

        // TemperatureTextView
        float innerRadius = containerHeight * INNER_RADIUS;
        // Text sizes follow the inner radius. A radius of 270 gives 135 px for the target
        // temperature and 81 px for the current one.
        float setTemperatureTextViewTextSize = Math.round(0.5f * innerRadius);
        float currentTemperatureTextViewTextSize = Math.round(0.3f * innerRadius);

        mSetTemperatureTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, setTemperatureTextViewTextSize);
        mCurrentTemperatureTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTemperatureTextViewTextSize);

        int setTemperatureTextViewLeftMargin = Math.round(0.1f * setTemperatureTextViewTextSize);
        // The target temperature sits above the centre line and the current one below it. In the
        // example, the top margins are 360 - 67.5 - 94.5 = 198 and 360 + 67.5 - 56.7 ≈ 371.
        int setTemperatureTextViewTopMargin = Math.round(containerHeight * VERTICAL_CENTER -
                0.25f * innerRadius -
                0.7f * setTemperatureTextViewTextSize);
        int currentTemperatureTextViewLeftMargin = Math.round(0.1f * currentTemperatureTextViewTextSize);
        int currentTemperatureTextViewTopMargin = Math.round(containerHeight * VERTICAL_CENTER +
                0.25f * innerRadius -
                0.7f * currentTemperatureTextViewTextSize);

        ViewGroup.MarginLayoutParams setTemperatureTextViewLayoutParams =
                (ViewGroup.MarginLayoutParams)mSetTemperatureTextView.getLayoutParams();

        setTemperatureTextViewLayoutParams.setMargins(setTemperatureTextViewLeftMargin,
                setTemperatureTextViewTopMargin,
                0,
                0);

        mSetTemperatureTextView.setLayoutParams(setTemperatureTextViewLayoutParams);

        ViewGroup.MarginLayoutParams currentTemperatureTextViewLayoutParams =
                (ViewGroup.MarginLayoutParams)mCurrentTemperatureTextView.getLayoutParams();

        currentTemperatureTextViewLayoutParams.setMargins(currentTemperatureTextViewLeftMargin,
                currentTemperatureTextViewTopMargin,
                0,
                0);

        mCurrentTemperatureTextView.setLayoutParams(currentTemperatureTextViewLayoutParams);

        // Heating
        int heatingSize = Math.round(0.15f * innerRadius);
        int heatingLeftMargin = Math.round(containerWidth / 2f + 0.45f * innerRadius - heatingSize / 2f);
        int heatingTopMargin = Math.round(containerHeight * VERTICAL_CENTER +
                0.25f * innerRadius -
                heatingSize / 2f);

        ViewGroup.MarginLayoutParams heatingImageViewLayoutParams =
                (ViewGroup.MarginLayoutParams)mHeatingImageView.getLayoutParams();

        heatingImageViewLayoutParams.width = heatingSize;
        heatingImageViewLayoutParams.height = heatingSize;

        heatingImageViewLayoutParams.setMargins(heatingLeftMargin,
                heatingTopMargin,
                0,
                0);

        mHeatingImageView.setLayoutParams(heatingImageViewLayoutParams);

        // Plus - Minus
        int plusMinusPadding = Math.round(0.2f * innerRadius);

        mPlusImageView.setPadding(plusMinusPadding, plusMinusPadding, plusMinusPadding, plusMinusPadding);
        mMinusImageView.setPadding(plusMinusPadding, plusMinusPadding, plusMinusPadding, plusMinusPadding);

        int plusMinusSize = Math.round(0.2f * innerRadius + 2 * plusMinusPadding);
        int plusLeftMargin = Math.round(containerWidth / 2f + 0.53f * innerRadius - plusMinusSize / 2f);
        int minusLeftMargin = Math.round(containerWidth / 2f - 0.53f * innerRadius - plusMinusSize / 2f);
        int plusMinusTopMargin = Math.round(containerHeight * VERTICAL_CENTER +
                0.53f * innerRadius -
                plusMinusSize / 2f);

        ViewGroup.MarginLayoutParams plusImageViewLayoutParams =
                (ViewGroup.MarginLayoutParams)mPlusImageView.getLayoutParams();

        plusImageViewLayoutParams.width = plusMinusSize;
        plusImageViewLayoutParams.height = plusMinusSize;

        plusImageViewLayoutParams.setMargins(plusLeftMargin,
                plusMinusTopMargin,
                0,
                0);

        mPlusImageView.setLayoutParams(plusImageViewLayoutParams);

        ViewGroup.MarginLayoutParams minusImageViewLayoutParams =
                (ViewGroup.MarginLayoutParams)mMinusImageView.getLayoutParams();

        minusImageViewLayoutParams.width = plusMinusSize;
        minusImageViewLayoutParams.height = plusMinusSize;

        minusImageViewLayoutParams.setMargins(minusLeftMargin,
                plusMinusTopMargin,
                0,
                0);

        mMinusImageView.setLayoutParams(minusImageViewLayoutParams);

        // OFF
        float offTextViewTextSize = Math.round(0.3f * innerRadius);

        mOffTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, offTextViewTextSize);

        // The OFF label is centred just above the centre line, at a top margin of about 290 in the
        // example. The SUMMER label below sits where the target temperature would be, at a top
        // margin of about 236.
        int offTextViewTopMargin = Math.round( containerHeight * VERTICAL_CENTER -
                0.05f * innerRadius -
                0.7f * offTextViewTextSize);

        ViewGroup.MarginLayoutParams offTextViewLayoutParams =
                (ViewGroup.MarginLayoutParams)mOffTextView.getLayoutParams();

        offTextViewLayoutParams.setMargins(0, offTextViewTopMargin, 0, 0);
        mOffTextView.setLayoutParams(offTextViewLayoutParams);

        // SUMMER
        float summerTextViewTextSize = Math.round(0.3f * innerRadius);

        mSummerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, summerTextViewTextSize);

        int summerTextViewTopMargin = Math.round(containerHeight * VERTICAL_CENTER -
                0.25f * innerRadius -
                0.7f * summerTextViewTextSize);

        ViewGroup.MarginLayoutParams summerTextViewLayoutParams =
                (ViewGroup.MarginLayoutParams)mSummerTextView.getLayoutParams();

        summerTextViewLayoutParams.setMargins(0, summerTextViewTopMargin, 0, 0);
        mSummerTextView.setLayoutParams(summerTextViewLayoutParams);

        // Thermostat
        int borderWidth = getResources().getDimensionPixelSize(R.dimen.thermostat_border_width);
        int handleSize = getResources().getDimensionPixelSize(R.dimen.thermostat_handle_size);
        // The dial's box covers the inner circle's diameter plus the handle and three border
        // widths, so the handle can travel round the circle without clipping.
        int thermostatSize = Math.round(containerHeight * INNER_RADIUS * 2 + handleSize + 3 * borderWidth);
        int thermostatLeftMargin = Math.round(containerWidth / 2f - thermostatSize / 2f);
        int thermostatTopMargin = Math.round(containerHeight * VERTICAL_CENTER - thermostatSize / 2f);

        ViewGroup.MarginLayoutParams thermostatControlLayoutParams =
                (ViewGroup.MarginLayoutParams)mThermostatControl.getLayoutParams();

        thermostatControlLayoutParams.width = thermostatSize;
        thermostatControlLayoutParams.height = thermostatSize;

        thermostatControlLayoutParams.setMargins(thermostatLeftMargin,
                thermostatTopMargin,
                0,
                0);

        mThermostatControl.setLayoutParams(thermostatControlLayoutParams);

        // Title
        float titleTextSize = containerHeight * 0.037f;

        mThermostatTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        // Logo
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.eob_logo);
        // The logo is scaled to 4% of the height, and its width keeps the bitmap's aspect ratio.
        int logoHeight = Math.round(containerHeight * 0.04f);
        int logoWidth = Math.round((float)logoHeight * logo.getWidth() / logo.getHeight());
        Bitmap logoBitmap = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);

        mLogoImageView.setImageBitmap(logoBitmap);
    }

    /**
     * Shows a long snackbar that offers to open the manual. It is styled and sized to the
     * container's width at the bottom, and its action calls openManualFile.
     */
    private void showManualSnackBar() {
        Log.d(TAG, "showManualSnackBar()");

        Snackbar snackbar = Snackbar.make(mThermostatContainer, R.string.open_manual_text, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.dialog_accent));
        snackbar.setAction(R.string.open_text, this::openManualFile);

        View view = snackbar.getView();
        TextView snackBarTextView = view.findViewById(R.id.snackbar_text);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.not_connected_background));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                mThermostatContainer.getWidth(),
                getResources().getDimensionPixelSize(R.dimen.activity_button_height)
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);

        snackBarTextView.setTextColor(ContextCompat.getColor(this, R.color.inverse_text_enabled));
        snackbar.show();
    }

    /**
     * Copies the manual from the app assets to a file of the same name in the external storage
     * root, in 1 KB chunks. It then opens the file with any app that views PDF. If the copy
     * throws, the message is logged and the viewer is still attempted.
     */
    private void openManualFile(View view) {
        AssetManager assetManager = getAssets();
        File publicPdfFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.manual_asset_file));

        try {
            InputStream inStream = assetManager.open(getString(R.string.manual_asset_file));
            OutputStream out = new FileOutputStream(publicPdfFile);

            byte[] buffer = new byte[1024];
            int read;

            while ((read = inStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            inStream.close();

            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        Intent target = new Intent(Intent.ACTION_VIEW);

        target.setDataAndType(Uri.parse("file://" + publicPdfFile.getAbsolutePath()), "application/pdf");

        PackageManager packageManager = getPackageManager();
        // The intent is checked before starting it, so a missing PDF viewer shows a toast instead
        // of throwing.
        ResolveInfo resolveInfo = packageManager.resolveActivity(target, target.getFlags());

        if (resolveInfo != null) {
            startActivity(target);
        } else {
            Toast.makeText(this, R.string.install_pdf_reader_text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same styled snackbar as for the manual, but its action opens the website.
     */
    private void showWebsiteSnackBar() {
        Log.d(TAG, "showWebsiteSnackBar()");

        Snackbar snackbar = Snackbar.make(mThermostatContainer, R.string.open_website_text, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.dialog_accent));
        snackbar.setAction(R.string.open_text, this::openWebsite);

        View view = snackbar.getView();
        TextView snackBarTextView = view.findViewById(R.id.snackbar_text);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.not_connected_background));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                mThermostatContainer.getWidth(),
                getResources().getDimensionPixelSize(R.dimen.activity_button_height)
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);

        snackBarTextView.setTextColor(ContextCompat.getColor(this, R.color.inverse_text_enabled));
        snackbar.show();
    }

    private void openWebsite(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(getString(R.string.website_url)));

        // The URL comes from a string resource and is handed to whatever app handles ACTION_VIEW.
        startActivity(intent);
    }

    private void onProgramChanged(int program, boolean fromUser) {
        Log.d(TAG, "onProgramChanged(): program: " + program + ", fromUser: " + fromUser);

        // Programmatic selections, such as setSelectedItem in loadContent, are ignored, so loading
        // the screen never sends anything back.
        if (mElement == null || !fromUser) {
            return;
        }

        // Choosing a program switches the element back to plain AUTO, ending any temporary manual
        // override. The target becomes that program's current temperature.
        mElement.program = mPrograms.get(program).id;
        mElement.mode = Element.Mode.AUTO;
        mElement.autoTemperature = getAutoTemperature();

        mThermostatControl.setTemperature(mElement.autoTemperature);
        mSetTemperatureTextView.setText(TextUtils.appendDegreesSymbol(0.5f * mElement.autoTemperature));

        // The element is stored before the connection is asked to send it; the send call receives
        // only its type and id.
        mDatabase.setElement(mElement);
        mConnection.setElement(mElement.type, mElement.id);
    }

    private void onModeChanged(int mode, boolean fromUser) {
        Log.d(TAG, "onModeChanged(): " +
                "mode: " + mode + ", " +
                "fromUser: " + fromUser + ", " +
                "elementEnabled: " + mElement.enabled + ", " +
                "holidayModeEnabled: " + mHolidayMode.enabled + ", " +
                "summerModeEnabled: " + (mSummerMode == SummerMode.ON));

        // The new mode is recorded before the early return, so non-user selections still drive
        // updateLayout.
        mSelectedMode = mode;

        int minTemperature = mDatabase.getIntConstant(ElektrobockConstant.MIN_TEMPERATURE);
        int maxTemperature = mDatabase.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE);

        // Programmatic selections from loadContent end here, so only user choices change and send
        // device settings.
        if (mElement == null || !fromUser) {
            updateLayout();
            return;
        }

        // Copies are taken before the switch changes anything. SetModeTask compares them with the
        // live objects to decide which settings changed.
        Element oldElement = new Element(mElement);
        HolidayMode oldHolidayMode = new HolidayMode(mHolidayMode);
        SummerMode oldSummerMode = mSummerMode;

        switch (mSelectedMode) {
            case Mode.OFF:
                mElement.enabled = false;
                mHolidayMode.enabled = false;
                mSummerMode = SummerMode.OFF;
                break;
            case Mode.AUTO:
                mElement.enabled = true;
                mElement.mode = Element.Mode.AUTO;
                mElement.autoTemperature = getAutoTemperature();
                mHolidayMode.enabled = false;
                mSummerMode = SummerMode.OFF;

                mThermostatControl.setTemperature(mElement.autoTemperature);
                break;
            case Mode.MANUAL:
                mElement.enabled = true;
                mElement.mode = Element.Mode.MANUAL;
                // When switching to manual, the stored manual temperature is clamped into the
                // current limits. For example, with min 10 and max 60 a stored 70 becomes 60.
                mElement.manualTemperature = MathUtils.clamp(mElement.manualTemperature, minTemperature, maxTemperature);
                mHolidayMode.enabled = false;
                mSummerMode = SummerMode.OFF;

                mThermostatControl.setTemperature(mElement.manualTemperature);
                break;
            case Mode.HOLIDAY:
                mElement.enabled = true;
                mElement.mode = Element.Mode.AUTO;
                // Holiday mode also resets the element to plain AUTO with a fresh program
                // temperature. The dial shows the holiday temperature, and fixHolidayModeEndDate
                // makes sure the end date lies in the future.
                mElement.autoTemperature = getAutoTemperature();
                mHolidayMode.enabled = true;
                mSummerMode = SummerMode.OFF;
                fixHolidayModeEndDate();

                mThermostatControl.setTemperature(mHolidayMode.temperature);
                break;
            case Mode.SUMMER:
                mElement.enabled = true;
                mElement.mode = Element.Mode.AUTO;
                mElement.autoTemperature = getAutoTemperature();
                mHolidayMode.enabled = false;
                mSummerMode = SummerMode.ON;
                break;
        }

        // The live objects are handed to the task as the new state; the copies made above are the
        // old state.
        new SetModeTask(oldElement, mElement, oldHolidayMode, mHolidayMode, oldSummerMode, mSummerMode).execute();

        // The layout is refreshed at once, while the task sends the mode changes.
        updateLayout();
    }

    private void onHolidayModeDateChanged(int year, int month, int day) {
        Log.d(TAG, "onHolidayModeDateChanged(): year: " + year + ", month: " + month + ", day: " + day);

        // The month uses the zero-based Calendar numbering that was passed to the picker. Hour and
        // minute stay as they were.
        mHolidayMode.endDate.set(year, month, day);
        // The new date may lie before now plus a minute; the correction then moves the end date
        // one hour past that.
        fixHolidayModeEndDate();

        mHolidayDateTextView.setText(mDateFormat.format(mHolidayMode.endDate.getTime()));
        mHolidayTimeTextView.setText(mTimeFormat.format(mHolidayMode.endDate.getTime()));

        // The holiday mode is stored and then sent by its constant id, the same order used for
        // element changes.
        mDatabase.setConstant(ElektrobockConstant.HOLIDAY_MODE, mHolidayMode);
        mConnection.setConstant(ElektrobockConstant.HOLIDAY_MODE);
    }

    private void onHolidayModeTimeChanged(int hour, int minute) {
        Log.d(TAG, "onHolidayModeTimeChanged(): hour: " + hour + ", minute: " + minute);

        mHolidayMode.endDate.set(HOUR_OF_DAY, hour);
        mHolidayMode.endDate.set(MINUTE, minute);
        fixHolidayModeEndDate();

        mHolidayDateTextView.setText(mDateFormat.format(mHolidayMode.endDate.getTime()));
        mHolidayTimeTextView.setText(mTimeFormat.format(mHolidayMode.endDate.getTime()));

        mDatabase.setConstant(ElektrobockConstant.HOLIDAY_MODE, mHolidayMode);
        mConnection.setConstant(ElektrobockConstant.HOLIDAY_MODE);
    }

    /**
     * Saves the dial value to whichever setting it currently controls. With holiday mode on that
     * is the holiday temperature; otherwise it is the element's auto or manual target. The result
     * is stored and then sent.
     */
    private void saveAndSendTemperature() {
        Log.d(TAG, "saveAndSendTemperature()");

        if (mHolidayMode != null && mHolidayMode.enabled) {
            mHolidayMode.temperature = mThermostatControl.getTemperature();
            mDatabase.setConstant(ElektrobockConstant.HOLIDAY_MODE, mHolidayMode);
            mConnection.setConstant(ElektrobockConstant.HOLIDAY_MODE);
        } else if (mElement != null) {
            // A change in AUTO becomes a temporary manual override, stored in autoTemperature.
            // onProgramChanged and the AUTO mode switch later reset the mode to plain AUTO.
            if (mElement.mode == Element.Mode.AUTO || mElement.mode == Element.Mode.AUTO_TEMPORARY_MANUAL) {
                mElement.mode = Element.Mode.AUTO_TEMPORARY_MANUAL;
                mElement.autoTemperature = mThermostatControl.getTemperature();
            } else if (mElement.mode == Element.Mode.MANUAL) {
                mElement.manualTemperature = mThermostatControl.getTemperature();
            }

            // This is reached in every non-holiday mode, so the element is stored and sent even
            // when neither branch above matched.
            mDatabase.setElement(mElement);
            mConnection.setElement(mElement.type, mElement.id);
        }
    }

    /**
     * Loads the element's current program with its day data and returns the temperature it gives
     * at the current time. The program must be a TemperatureProgram, or the cast throws.
     */
    private int getAutoTemperature() {
        Log.d(TAG, "getAutoTemperature()");

        TemperatureProgram program = (TemperatureProgram) mDatabase.getProgramWithDays(mElement.program);
        return program.getCurrentTemperature();
    }

    /**
     * Keeps the holiday end date at least one minute in the future. If now plus one minute, cut to
     * the whole minute, is after the end date, the end date becomes that time plus one hour. For
     * example, at 14:30:45 an end date of 14:00 becomes 15:31.
     */
    private void fixHolidayModeEndDate() {
        Log.d(TAG, "fixHolidayModeEndDate(): before: " + mDateFormat.format(mHolidayMode.endDate.getTime()) +
                " " + mTimeFormat.format(mHolidayMode.endDate.getTime()));

        Calendar currentDate = Calendar.getInstance();
        currentDate.set(SECOND, 0);
        currentDate.set(MILLISECOND, 0);
        currentDate.add(MINUTE, 1);

        if (currentDate.after(mHolidayMode.endDate)) {
            // A clone is assigned, so the new end date does not share its Calendar with
            // currentDate.
            mHolidayMode.endDate = (Calendar)currentDate.clone();
            mHolidayMode.endDate.add(HOUR, 1);
        }

        Log.d(TAG, "fixHolidayModeEndDate(): after: " + mDateFormat.format(mHolidayMode.endDate.getTime()) +
                " " + mTimeFormat.format(mHolidayMode.endDate.getTime()));
    }

    /**
     * Sends a mode change off the UI thread as a fixed sequence of steps. Each step posts its
     * database and connection work to the UI thread, and only the enable step blocks until that
     * work has run. The old values decide which steps are needed.
     */
    class SetModeTask extends AsyncTask<Void, Void, Void> {
        /**
         * The old state holds the copies taken in onModeChanged. The new state holds the
         * activity's live objects, so later changes to them are seen by steps that have not run
         * yet.
         */
        private final Element mOldElement;
        private final Element mNewElement;
        private final HolidayMode mOldHolidayMode;
        private final HolidayMode mNewHolidayMode;
        private final SummerMode mOldSummerMode;
        private final SummerMode mNewSummerMode;

        public SetModeTask(Element oldElement,
                           Element newElement,
                           HolidayMode oldHolidayMode,
                           HolidayMode newHolidayMode,
                           SummerMode oldSummerMode,
                           SummerMode newSummerMode) {
            mOldElement = oldElement;
            mNewElement = newElement;
            mOldHolidayMode = oldHolidayMode;
            mNewHolidayMode = newHolidayMode;
            mOldSummerMode = oldSummerMode;
            mNewSummerMode = newSummerMode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "SendModeTask.doInBackground()");

            // The order matters. The element is enabled before holiday or summer changes are
            // posted and disabled after them, so the mode settings are sent while the element is
            // on.
            int[] actions = { ModeAction.ENABLE_ELEMENT,
                              ModeAction.DISABLE_HOLIDAY_MODE,
                              ModeAction.DISABLE_SUMMER_MODE,
                              ModeAction.ENABLE_HOLIDAY_MODE,
                              ModeAction.ENABLE_SUMMER_MODE,
                              ModeAction.DISABLE_ELEMENT };

            for (int action : actions) {
                switch (action) {
                    case ModeAction.ENABLE_ELEMENT:
                        // Enabling is skipped only when the element was already on and its mode,
                        // holiday mode and summer mode are all unchanged. Any real change makes
                        // this step send an enabled copy of the new element first.
                        if (mOldElement.enabled &&
                                mNewElement.mode == mOldElement.mode &&
                                mOldHolidayMode.equals(mNewHolidayMode) &&
                                mOldSummerMode == mNewSummerMode) {
                            continue;
                        }

                        Log.d(TAG, "SendModeTask.doInBackground(): enabling element");

                        // Marking the old copy as enabled means the final DISABLE_ELEMENT step
                        // runs whenever the new element is disabled, including a switch to OFF
                        // from an already disabled element.
                        mOldElement.enabled = true;

                        // The lock is taken before posting, and await releases it. The UI-thread
                        // callback cannot take the lock and signal until this thread is waiting,
                        // so the signal is never missed.
                        mSetModeLock.lock();
                        runOnUiThread(this::enableElementInDatabase);

                        Log.d(TAG, "SendModeTask.doInBackground(): waiting until enabled");

                        try {
                            // Blocks this worker thread until enableElementInDatabase has stored
                            // and sent the element. An interrupt ends the wait and the sequence
                            // carries on.
                            mElementEnabled.await();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        mSetModeLock.unlock();

                        Log.d(TAG, "SendModeTask.doInBackground(): waiting stop");
                        break;
                    case ModeAction.DISABLE_HOLIDAY_MODE:
                        // The steps below are posted without waiting; the UI thread runs them in
                        // the order they are posted.
                        if (mOldHolidayMode.enabled && !mNewHolidayMode.enabled) {
                            Log.d(TAG, "SendModeTask.doInBackground(): disabling holiday mode");

                            runOnUiThread(this::saveHolidayModeOff);
                        }
                        break;
                    case ModeAction.DISABLE_SUMMER_MODE:
                        // Summer mode is turned off when it was not OFF before and is not ON now.
                        if (mOldSummerMode != SummerMode.OFF && mNewSummerMode != SummerMode.ON) {
                            Log.d(TAG, "SendModeTask.doInBackground(): disabling summer mode");

                            runOnUiThread(this::saveSummerModeOff);
                        }
                        break;
                    case ModeAction.ENABLE_HOLIDAY_MODE:
                        if (!mOldHolidayMode.enabled && mNewHolidayMode.enabled) {
                            Log.d(TAG, "SendModeTask.doInBackground(): enabling holiday mode");
                            runOnUiThread(this::saveHolidayModeOn);
                        }
                        break;
                    case ModeAction.ENABLE_SUMMER_MODE:
                        // Summer mode is turned on when it was not ON before and is not OFF now.
                        if (mOldSummerMode != SummerMode.ON && mNewSummerMode != SummerMode.OFF) {
                            Log.d(TAG, "SendModeTask.doInBackground(): enabling summer mode");
                            runOnUiThread(this::saveSummerModeOn);
                        }
                        break;
                    case ModeAction.DISABLE_ELEMENT:
                        // This uses the old flag, which the enable step may have set to true, so
                        // turning the element off is always the last message.
                        if (mOldElement.enabled && !mNewElement.enabled) {
                            Log.d(TAG, "SendModeTask.doInBackground(): disabling element");
                            runOnUiThread(this::saveElement);
                        }
                        break;
                }
            }

            Log.d(TAG, "SendModeTask.doInBackground(): return");

            return null;
        }

        /**
         * Runs on the UI thread. It sends an enabled copy of the new element, leaving the live
         * element's own enabled flag untouched, and then wakes the waiting worker while holding
         * the lock.
         */
        private void enableElementInDatabase() {
            Element enabledElement = new Element(mNewElement);
            enabledElement.enabled = true;

            mDatabase.setElement(enabledElement);
            mConnection.setElement(enabledElement.type, enabledElement.id);

            mSetModeLock.lock();
            mElementEnabled.signalAll();
            mSetModeLock.unlock();
        }

        /**
         * Stores and sends the new holiday state, in which enabled is false.
         */
        private void saveHolidayModeOff() {
            mDatabase.setConstant(ElektrobockConstant.HOLIDAY_MODE, mNewHolidayMode);
            mConnection.setConstant(ElektrobockConstant.HOLIDAY_MODE);
        }

        private void saveSummerModeOff() {
            mDatabase.setConstant(ThermostatPT32Constant.SUMMER_MODE, mNewSummerMode);
            mConnection.setConstant(ThermostatPT32Constant.SUMMER_MODE);
        }

        /**
         * Stores and sends the new holiday state, including the end date corrected by
         * fixHolidayModeEndDate.
         */
        private void saveHolidayModeOn() {
            mDatabase.setConstant(ElektrobockConstant.HOLIDAY_MODE, mNewHolidayMode);
            mConnection.setConstant(ElektrobockConstant.HOLIDAY_MODE);
        }

        private void saveSummerModeOn() {
            mDatabase.setConstant(ThermostatPT32Constant.SUMMER_MODE, mNewSummerMode);
            mConnection.setConstant(ThermostatPT32Constant.SUMMER_MODE);
        }

        /**
         * Stores and sends the new element as it is, with enabled false, which disables it on the
         * device.
         */
        private void saveElement() {
            mDatabase.setElement(mNewElement);
            mConnection.setElement(mNewElement.type, mNewElement.id);
        }
    }
}
