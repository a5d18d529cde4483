/*
 * Settings screen for a thermostat connection: it shows the stored device settings and sends each
 * setting the user changes to the device. Values are read from mDatabase into the views by
 * loadContent, which detaches every view listener first and reattaches them at the end, so filling
 * the views does not send anything back. Once the listeners are attached, a slider only updates
 * its label while it moves and stores and sends the value when the drag finishes; switches and
 * radio groups store and send at once. Each store writes the value to mDatabase and then passes
 * only the constant's key to mConnection.setConstant. A constant broadcast from the protocol
 * service reloads the whole screen unless the connection reports a collision. updateLayout shows
 * or hides rows, first by thermostat model and firmware version and then by the selected
 * regulation type.
 */
package com.evtevia.thermostatpt32wifi.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.evtevia.elektrobockprotocol.model.CoolingMode;
import com.evtevia.elektrobockprotocol.model.DeviceLanguage;
import com.evtevia.elektrobockprotocol.model.OddEvenModePT32;
import com.evtevia.elektrobockprotocol.model.RegulationMode;
import com.evtevia.elektrobockprotocol.model.RegulationType;
import com.evtevia.elektrobockprotocol.model.SummerMode;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.elektrobockprotocol.utils.VersionUtilsPT32;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32Protocol;
import com.evtevia.thermostatpt32wifi.utils.TextUtils;
import com.evtevia.thermostatpt32wifi.widget.CustomProgressBar;
import com.evtevia.thermostatpt32wifi.widget.CustomSeekBar;
import com.evtevia.thermostatpt32wifi.widget.DoubleSeekBar;
import com.evtevia.utils.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity that binds the settings views, keeps them in sync with the database and pushes user
 * edits to the device.
 */
public class SettingsActivity extends BaseActivity {
    private final static String TAG = SettingsActivity.class.getName();
    /**
     * Inner receiver class declared at the bottom; it is registered and unregistered through
     * LocalBroadcastManager in registerBroadcasts and unregisterBroadcasts.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver();
    private TableRow mAddressContainer;
    private EditText mAddressEditText;
    private Button mConnectButton;
    private TableRow mPasswordContainer;
    private EditText mPasswordEditText;
    private TableRow mLanguageContainer;
    private Spinner mLanguageSpinner;
    private LinearLayout mTemperatureRangeContainer;
    private TextView mTemperatureRangeTextView;
    private DoubleSeekBar mTemperatureRangeDoubleSeekBar;
    private LinearLayout mRegulationSettingsContainer;
    private LinearLayout mRegulationTypeContainer;
    private RadioButton mHysteresisRadioButton;
    private RadioButton mPiRadioButton;
    private RadioButton mPidRadioButton;
    private RadioGroup mRegulationTypeRadioGroup;
    private LinearLayout mHysteresisValueContainer;
    private TextView mHysteresisValueTextView;
    private CustomSeekBar mHysteresisValueCustomSeekBar;
    private LinearLayout mIntervalContainer;
    private TextView mIntervalTextView;
    private CustomSeekBar mIntervalCustomSeekBar;
    private LinearLayout mHysteresisMinOnTimeContainer;
    private TextView mHysteresisMinOnTimeTextView;
    private CustomSeekBar mHysteresisMinOnTimeCustomSeekBar;
    private LinearLayout mPiMinOnTimeContainer;
    private TextView mPiMinOnTimeTextView;
    private CustomSeekBar mPiMinOnTimeCustomSeekBar;
    private LinearLayout mBandwidthContainer;
    private TextView mBandwidthTextView;
    private CustomSeekBar mBandwidthCustomSeekBar;
    private LinearLayout mRegulationModeContainer;
    private RadioGroup mRegulationModeRadioGroup;
    private RadioButton mNormalRadioButton;
    private RadioButton mEarlyTurnOnRadioButton;
    private LinearLayout mSummerModeContainer;
    private SwitchCompat mSummerModeSwitchCompat;
    private LinearLayout mOddEvenModeContainer;
    private SwitchCompat mOddEvenModeSwitchCompat;
    private LinearLayout mCoolingModeContainer;
    private RadioGroup mCoolingModeRadioGroup;
    private RadioButton mCoolingRadioButton;
    private RadioButton mHeatingRadioButton;
    private LinearLayout mTemperatureCorrectionContainer;
    private TextView mTemperatureCorrectionTextView;
    private CustomSeekBar mTemperatureCorrectionSeekBar;
    private LinearLayout mBoilerMaintenanceContainer;
    private TextView mBoilerMaintenanceTextView;
    /**
     * Password as last loaded or used to connect; saveChanges compares the edit field against it
     * to decide whether the device needs the new password. Reset to null in setupLayout so the
     * first loadContent fills it from the database.
     */
    private String mPassword;
    private SimpleDateFormat mDateFormat;
    /**
     * When true, the next onItemSelected from the language spinner is swallowed instead of being
     * sent to the device, so a selection made by code is not echoed back.
     */
    private boolean mLanguageSpinnerFirstOnItemSelected;
    /**
     * Regulation type currently chosen in the UI; updateLayout reads it to decide which hysteresis
     * or PI rows are shown.
     */
    private RegulationType mRegulationType;
    /**
     * Lookup table from hysteresis slider position to device hysteresis value in tenths of a
     * degree; position 0 is 1 (0.1°) and position 11 is 60 (6.0°).
     */
    private int[] mHysteresisValues;
    /**
     * Maintenance date shown in the boiler maintenance row; the date picker changes this object in
     * place.
     */
    private Calendar mMaintenanceDate;
    /**
     * Builds the intent with REORDER_TO_FRONT so an already running settings screen is brought
     * forward instead of a second copy being stacked.
     */
    public static Intent newIntent(final Context context) {
        Log.d(TAG, "newIntent()");
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static void start(final Context context) {
        Log.d(TAG, "start()");
        final Intent intent = SettingsActivity.newIntent(context);
        context.startActivity(intent);
    }

    @Override
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");
        super.setupLayout();
        mPassword = null;

        mDateFormat = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
        // Slider positions index this array, so the hysteresis slider range below is set to
        // 0..length-1, 0..11 here.
        mHysteresisValues = new int[] { 1, 2, 3, 4, 5, 10, 15, 20, 30, 40, 50, 60 };

        mConnectButton = (Button) findViewById(R.id.connect_button);
        mAddressContainer = (TableRow) findViewById(R.id.address_container);
        mAddressEditText = (EditText) findViewById(R.id.address_edit_text);
        mPasswordContainer = (TableRow) findViewById(R.id.password_container);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit_text);
        mLanguageContainer = (TableRow) findViewById(R.id.language_container);
        mLanguageSpinner = (Spinner) findViewById(R.id.language_spinner);
        mTemperatureRangeContainer = (LinearLayout) findViewById(R.id.temperature_range_container);
        mTemperatureRangeTextView = (TextView) findViewById(R.id.temperature_range_text_view);
        mTemperatureRangeDoubleSeekBar = (DoubleSeekBar) findViewById(R.id.temperature_range_double_seek_bar);
        mRegulationSettingsContainer = (LinearLayout) findViewById(R.id.regulation_settings_container);
        mRegulationTypeContainer = (LinearLayout) findViewById(R.id.regulation_type_container);
        mRegulationTypeRadioGroup = (RadioGroup) findViewById(R.id.regulation_type_radio_group);
        mHysteresisRadioButton = (RadioButton) findViewById(R.id.hysteresis_radio_button);
        mPiRadioButton = (RadioButton) findViewById(R.id.pi_radio_button);
        mPidRadioButton = (RadioButton) findViewById(R.id.pid_radio_button);
        mHysteresisValueContainer = (LinearLayout) findViewById(R.id.hysteresis_value_container);
        mHysteresisValueTextView = (TextView) findViewById(R.id.hysteresis_value_text_view);
        mHysteresisValueCustomSeekBar = (CustomSeekBar) findViewById(R.id.hysteresis_value_custom_seek_bar);
        mIntervalContainer = (LinearLayout) findViewById(R.id.interval_container);
        mIntervalTextView = (TextView) findViewById(R.id.interval_text_view);
        mIntervalCustomSeekBar = (CustomSeekBar) findViewById(R.id.interval_custom_seek_bar);
        mHysteresisMinOnTimeContainer = (LinearLayout) findViewById(R.id.hysteresis_min_on_time_container);
        mHysteresisMinOnTimeTextView = (TextView) findViewById(R.id.hysteresis_min_on_time_text_view);
        mHysteresisMinOnTimeCustomSeekBar = (CustomSeekBar) findViewById(R.id.hysteresis_min_on_time_custom_seek_bar);
        mPiMinOnTimeContainer = (LinearLayout) findViewById(R.id.pi_min_on_time_container);
        mPiMinOnTimeTextView = (TextView) findViewById(R.id.pi_min_on_time_text_view);
        mPiMinOnTimeCustomSeekBar = (CustomSeekBar) findViewById(R.id.pi_min_on_time_custom_seek_bar);
        mBandwidthContainer = (LinearLayout) findViewById(R.id.bandwidth_container);
        mBandwidthTextView = (TextView) findViewById(R.id.bandwidth_text_view);
        mBandwidthCustomSeekBar = (CustomSeekBar) findViewById(R.id.bandwidth_custom_seek_bar);
        mRegulationModeContainer = (LinearLayout) findViewById(R.id.regulation_mode_container);
        mRegulationModeRadioGroup = (RadioGroup) findViewById(R.id.regulation_mode_radio_group);
        mNormalRadioButton = (RadioButton) findViewById(R.id.normal_radio_button);
        mEarlyTurnOnRadioButton = (RadioButton) findViewById(R.id.early_turn_on_radio_button);
        mSummerModeContainer = (LinearLayout) findViewById(R.id.summer_mode_container);
        mSummerModeSwitchCompat = (SwitchCompat) findViewById(R.id.summer_mode_switch_compat);
        mOddEvenModeContainer = (LinearLayout) findViewById(R.id.odd_even_mode_container);
        mOddEvenModeSwitchCompat = (SwitchCompat) findViewById(R.id.odd_even_mode_switch_compat);
        mCoolingModeContainer = (LinearLayout) findViewById(R.id.cooling_mode_container);
        mCoolingModeRadioGroup = (RadioGroup) findViewById(R.id.cooling_mode_radio_group);
        mCoolingRadioButton = (RadioButton) findViewById(R.id.cooling_radio_button);
        mHeatingRadioButton = (RadioButton) findViewById(R.id.heating_radio_button);
        mTemperatureCorrectionContainer = (LinearLayout) findViewById(R.id.temperature_correction_container);
        mTemperatureCorrectionTextView = (TextView) findViewById(R.id.temperature_correction_text_view);
        mTemperatureCorrectionSeekBar = (CustomSeekBar) findViewById(R.id.temperature_correction_custom_seek_bar);
        mBoilerMaintenanceContainer = (LinearLayout) findViewById(R.id.boiler_maintenance_container);
        mBoilerMaintenanceTextView = (TextView) findViewById(R.id.boiler_maintenance_text_view);

        mConnectButton.setOnClickListener(v -> onConnectButtonClick());
        
        // Set before the adapter is attached so the selection the spinner reports after getting
        // its adapter is not treated as a user choice.
        mLanguageSpinnerFirstOnItemSelected = true;
        mLanguageSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.device_languages, R.layout.language_spinner_item));

        // Temperatures are kept in half degrees: 4 is shown as 2.0° and 78 as 39.0° by
        // updateTemperatureRange.
        mTemperatureRangeDoubleSeekBar.setMin(4);
        mTemperatureRangeDoubleSeekBar.setMax(78);
        // The minimum thumb cannot pass MIN_TEMPERATURE_MAX and the maximum thumb cannot go below
        // MAX_TEMPERATURE_MIM, keeping the two protocol limits in the slider.
        mTemperatureRangeDoubleSeekBar.setMinProgressMax(ThermostatPT32Protocol.MIN_TEMPERATURE_MAX);
        mTemperatureRangeDoubleSeekBar.setMaxProgressMin(ThermostatPT32Protocol.MAX_TEMPERATURE_MIM);
        // Hysteresis slider moves over table positions, not over raw values; toHysteresisValue and
        // fromHysteresisValue convert between the two.
        mHysteresisValueCustomSeekBar.setMin(0);
        mHysteresisValueCustomSeekBar.setMax(mHysteresisValues.length - 1);
        mIntervalCustomSeekBar.setMin(ElektrobockConstant.Min.PI_REGULATION_INTERVAL);
        mIntervalCustomSeekBar.setMax(ElektrobockConstant.Max.PI_REGULATION_INTERVAL);
        mHysteresisMinOnTimeCustomSeekBar.setMin(ElektrobockConstant.Min.HYSTERESIS_MINIMUM_ON_TIME);
        mHysteresisMinOnTimeCustomSeekBar.setMax(ElektrobockConstant.Max.HYSTERESIS_MINIMUM_ON_TIME);
        mBandwidthCustomSeekBar.setMin(ElektrobockConstant.Min.PI_REGULATION_PROPORTIONALITY_BAND);
        mBandwidthCustomSeekBar.setMax(ElektrobockConstant.Max.PI_REGULATION_PROPORTIONALITY_BAND);
        // Correction is stored offset by 100 in tenths of a degree: 50 means -5.0°, 100 means 0.0°
        // and 150 means +5.0°, as formatted by updateTemperatureCorrection.
        mTemperatureCorrectionSeekBar.setMin(50);
        mTemperatureCorrectionSeekBar.setMax(150);

        // Opens a date picker for the next maintenance; the click reads mMaintenanceDate, which
        // loadContent sets.
        mBoilerMaintenanceTextView.setOnClickListener(view -> {
            int year;
            int month;
            int day;
            final Calendar today = Calendar.getInstance();
            final Calendar maintenance;
            // A stored date already in the past is replaced in the picker by one year from today,
            // so the proposed date is never earlier than the picker's minimum.
            if(today.after(mMaintenanceDate)) {
                maintenance = (Calendar) today.clone();
                maintenance.add(Calendar.YEAR, 1);
            }
            else {
                // Otherwise the stored date itself is proposed and highlighted.
                maintenance = mMaintenanceDate;
            }
            year = maintenance.get(Calendar.YEAR);
            month = maintenance.get(Calendar.MONTH);
            day = maintenance.get(Calendar.DAY_OF_MONTH);

            final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((dialog, y, m, d) -> {
                // Only year, month and day are changed, so the time fields of the stored Calendar
                // are kept; the same object is then saved and sent.
                mMaintenanceDate.set(y, m, d);
                onMaintenanceDateChanged(mMaintenanceDate);
            }, year, month, day);
            // Dates before today cannot be picked.
            datePickerDialog.setMinDate(today);
            datePickerDialog.setHighlightedDays(new Calendar[] { maintenance });
            datePickerDialog.show(getFragmentManager(), "datePicker");
        });
    }

    @Override
    public void updateLayout() {
        Log.d(TAG, "updateLayout()");
        super.updateLayout();
        // Version-based visibility runs first; the five regulation rows below are set again by
        // regulation type afterwards, so for those rows the type check is what remains. With PID
        // selected all five are hidden.
        updateVisibility();

        // Connect/disconnect button
        mConnectButton.setText(mConnection.isConnected() ? R.string.disconnect_text : R.string.connect_text);

        // Hysteresis parameters
        mHysteresisValueContainer.setVisibility(mRegulationType == RegulationType.HYSTERESIS ? View.VISIBLE : View.GONE);

        // PI regulation parameters
        mIntervalContainer.setVisibility(mRegulationType == RegulationType.PI ? View.VISIBLE : View.GONE);

        // Hysteresis min on time
        mHysteresisMinOnTimeContainer.setVisibility(mRegulationType == RegulationType.HYSTERESIS ? View.VISIBLE : View.GONE);

        // PI min on time
        mPiMinOnTimeContainer.setVisibility(mRegulationType == RegulationType.PI ? View.VISIBLE : View.GONE);

        // PI regulation parameters
        mBandwidthContainer.setVisibility(mRegulationType == RegulationType.PI ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadContent() {
        Log.d(TAG, "loadContent()");
        super.loadContent();

        // remove view listeners
        mAddressEditText.clearFocus();
        mPasswordEditText.clearFocus();
        mLanguageSpinner.setOnItemSelectedListener(null);
        mTemperatureRangeDoubleSeekBar.setOnProgressChangedListener((DoubleSeekBar.OnProgressChangedListener) null);
        mRegulationTypeRadioGroup.setOnCheckedChangeListener(null);
        mHysteresisValueCustomSeekBar.setOnProgressChangedListener(null);
        mIntervalCustomSeekBar.setOnProgressChangedListener(null);
        mHysteresisMinOnTimeCustomSeekBar.setOnProgressChangedListener(null);
        mPiMinOnTimeCustomSeekBar.setOnProgressChangedListener(null);
        mBandwidthCustomSeekBar.setOnProgressChangedListener(null);
        mRegulationModeRadioGroup.setOnCheckedChangeListener(null);
        mSummerModeSwitchCompat.setOnCheckedChangeListener(null);
        mOddEvenModeSwitchCompat.setOnCheckedChangeListener(null);
        mCoolingModeRadioGroup.setOnCheckedChangeListener(null);
        mTemperatureCorrectionSeekBar.setOnProgressChangedListener(null);

        // Ethernet address
        mAddressEditText.setText(mDatabase.getStringConstant("DEVICE_ETHERNET_ADDRESS"));

        // Password
        final String password = mDatabase.getStringConstant(ElektrobockConstant.PASSWORD);
        mPasswordEditText.setText(password);
        // Only the first load captures the password; later reloads leave mPassword as is, so a
        // password typed or used to connect is still what saveChanges compares against.
        if(mPassword == null) {
            mPassword = password;
        }

        // Language
        final DeviceLanguage deviceLanguage = (DeviceLanguage) mDatabase.getConstant(ThermostatPT32Constant.DEVICE_LANGUAGE);
        // The spinner position is the DeviceLanguage ordinal, so the array resource must list
        // languages in enum order.
        final int lastSelectedLanguage = mLanguageSpinner.getSelectedItemPosition();
        final int currentSelectedLanguage = deviceLanguage.ordinal();
        mLanguageSpinner.setSelection(currentSelectedLanguage);
        // A changed selection will produce an onItemSelected call after the listener is
        // reattached; raising the flag makes that call be ignored.
        if(lastSelectedLanguage != currentSelectedLanguage) {
            mLanguageSpinnerFirstOnItemSelected = true;
        }

        // Temperature range
        final int minTemperature = mDatabase.getIntConstant(ElektrobockConstant.MIN_TEMPERATURE);
        final int maxTemperature = mDatabase.getIntConstant(ElektrobockConstant.MAX_TEMPERATURE);
        mTemperatureRangeDoubleSeekBar.setMaxProgress(maxTemperature);
        mTemperatureRangeDoubleSeekBar.setMinProgress(minTemperature);
        // Label is set directly because the range listener is detached at this point.
        updateTemperatureRange(minTemperature, maxTemperature);

        // Regulation type
        mRegulationType = (RegulationType) mDatabase.getConstant(ThermostatPT32Constant.REGULATION_TYPE);
        mHysteresisRadioButton.setChecked(mRegulationType == RegulationType.HYSTERESIS);
        mPiRadioButton.setChecked(mRegulationType == RegulationType.PI);
        mPidRadioButton.setChecked(mRegulationType == RegulationType.PID);

        // Hysteresis value
        final int hysteresisValue = mDatabase.getIntConstant(ElektrobockConstant.HYSTERESIS_VALUE);
        // fromHysteresisValue gives -1 for a stored value that is not in the lookup table, for
        // example 7.
        mHysteresisValueCustomSeekBar.setProgress(fromHysteresisValue(hysteresisValue));
        updateHysteresisValue(hysteresisValue);

        // PI interval
        final int interval = mDatabase.getIntConstant(ElektrobockConstant.PI_REGULATION_INTERVAL);
        mIntervalCustomSeekBar.setProgress(interval);
        updateInterval(interval);
        // Bounds of the PI minimum on time depend on the interval. This runs before the PI min on
        // time progress is loaded, and if the new bounds change the slider's progress the clamped
        // value is stored and sent, so the load at the next step reads that stored value.
        setPiMinOnTimeBounds(interval);

        // Hysteresis min on time
        final int hysteresisMinOnTime = mDatabase.getIntConstant(ElektrobockConstant.HYSTERESIS_MINIMUM_ON_TIME);
        mHysteresisMinOnTimeCustomSeekBar.setProgress(hysteresisMinOnTime);
        updateHysteresisMinOnTime(hysteresisMinOnTime);

        // PI min on time
        final int piMinOnTime = mDatabase.getIntConstant(ElektrobockConstant.PI_REGULATION_MINIMUM_ON_TIME);
        mPiMinOnTimeCustomSeekBar.setProgress(piMinOnTime);
        updatePiMinOnTime(piMinOnTime);

        // PI bandwidth
        final int bandwidth = mDatabase.getIntConstant(ElektrobockConstant.PI_REGULATION_PROPORTIONALITY_BAND);
        mBandwidthCustomSeekBar.setProgress(bandwidth);
        updateBandwidth(bandwidth);

        // Regulation mode
        final RegulationMode regulationMode = (RegulationMode) mDatabase.getConstant(ElektrobockConstant.REGULATION_MODE);
        mNormalRadioButton.setChecked(regulationMode == RegulationMode.NORMAL);
        mEarlyTurnOnRadioButton.setChecked(regulationMode == RegulationMode.EARLY_TURN_ON);

        // Summer mode
        final SummerMode summerMode = (SummerMode) mDatabase.getConstant(ThermostatPT32Constant.SUMMER_MODE);
        mSummerModeSwitchCompat.setChecked(summerMode == SummerMode.ON);

        // Odd/even mode
        final OddEvenModePT32 oddEvenMode = (OddEvenModePT32) mDatabase.getConstant(ThermostatPT32Constant.ODD_EVEN_MODE);
        mOddEvenModeSwitchCompat.setChecked(oddEvenMode == OddEvenModePT32.ON);

        // Cooling mode
        final CoolingMode coolingMode = (CoolingMode) mDatabase.getConstant(ThermostatPT32Constant.COOLING_MODE);
        mCoolingRadioButton.setChecked(coolingMode == CoolingMode.ON);
        mHeatingRadioButton.setChecked(coolingMode == CoolingMode.OFF);

        // Temperature correction
        final int temperatureCorrection = mDatabase.getIntConstant(ThermostatPT32Constant.TEMPERATURE_CORRECTION);
        mTemperatureCorrectionSeekBar.setProgress(temperatureCorrection);
        updateTemperatureCorrection(temperatureCorrection);

        // Boiler maintenance
        mMaintenanceDate = (Calendar) mDatabase.getConstant(ElektrobockConstant.MAINTENANCE_DATE);
        if(mMaintenanceDate == null) {
            mMaintenanceDate = Calendar.getInstance();
            mMaintenanceDate.set(Calendar.SECOND, 0);
            mMaintenanceDate.set(Calendar.MILLISECOND, 0);
            mMaintenanceDate.add(Calendar.YEAR, 1);
        }

        mBoilerMaintenanceTextView.setText(mDateFormat.format(mMaintenanceDate.getTime()));

        // restore view listeners
        mLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The first selection event after the flag is raised is dropped and the flag is
                // cleared; each later one sends the chosen language.
                if(mLanguageSpinnerFirstOnItemSelected) {
                    mLanguageSpinnerFirstOnItemSelected = false;
                }
                else {
                    onLanguageSelected(position);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // do nothing
            }
        });

        // Moving either thumb only rewrites the range label; releasing it stores and sends the
        // corresponding limit.
        mTemperatureRangeDoubleSeekBar.setOnProgressChangedListener(new DoubleSeekBar.OnProgressChangedListener() {
            @Override
            public void onMinProgressChanged(final int progress) {
                onMinTemperatureChanged(progress);
            }

            @Override
            public void onMinProgressChangeFinished(final int progress) {
                onMinTemperatureChangeFinished(progress);
            }

            @Override
            public void onMaxProgressChanged(final int progress) {
                onMaxTemperatureChanged(progress);
            }

            @Override
            public void onMaxProgressChangeFinished(final int progress) {
                onMaxTemperatureChangeFinished(progress);
            }
        });

        // An unknown checked id leaves mRegulationType unchanged, but the layout refresh and the
        // send still run with the current type.
        mRegulationTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId) {
                case R.id.hysteresis_radio_button: {
                    mRegulationType = RegulationType.HYSTERESIS;
                    break;
                }
                case R.id.pi_radio_button: {
                    mRegulationType = RegulationType.PI;
                    break;
                }
                case R.id.pid_radio_button: {
                    mRegulationType = RegulationType.PID;
                    break;
                }
                default: {
                    break;
                }
            }
            // Layout is updated before the change is sent so the hysteresis and PI rows switch at
            // once.
            updateLayout();
            onRegulationTypeChanged(mRegulationType);
        });

        // Slider progress is a table position; both callbacks convert it to the device value
        // before use, e.g. position 5 becomes 10, shown as 1.0°.
        mHysteresisValueCustomSeekBar.setOnProgressChangedListener(new CustomProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final int progress) {
                updateHysteresisValue(toHysteresisValue(progress));
            }

            @Override
            public void onProgressChangeFinished(final int progress) {
                onHysteresisValueChanged(toHysteresisValue(progress));
            }
        });

        mIntervalCustomSeekBar.setOnProgressChangedListener(new CustomProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final int progress) {
                updateInterval(progress);
            }

            @Override
            public void onProgressChangeFinished(final int progress) {
                onIntervalChanged(progress);
            }
        });

        mHysteresisMinOnTimeCustomSeekBar.setOnProgressChangedListener(new CustomProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final int progress) {
                updateHysteresisMinOnTime(progress);
            }

            @Override
            public void onProgressChangeFinished(final int progress) {
                onHysteresisMinOnTimeChanged(progress);
            }
        });

        mPiMinOnTimeCustomSeekBar.setOnProgressChangedListener(new CustomProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final int progress) {
                updatePiMinOnTime(progress);
            }

            @Override
            public void onProgressChangeFinished(final int progress) {
                onPiMinOnTimeChanged(progress);
            }
        });

        mBandwidthCustomSeekBar.setOnProgressChangedListener(new CustomProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final int progress) {
                updateBandwidth(progress);
            }

            @Override
            public void onProgressChangeFinished(final int progress) {
                onBandwidthChanged(progress);
            }
        });

        // Any checked id other than the normal button is sent as EARLY_TURN_ON.
        mRegulationModeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onRegulationModeChanged(checkedId == R.id.normal_radio_button? RegulationMode.NORMAL : RegulationMode.EARLY_TURN_ON);
        });

        mSummerModeSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onSummerModeChanged(isChecked? SummerMode.ON : SummerMode.OFF);
        });

        mOddEvenModeSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onOddEvenModeChanged(isChecked? OddEvenModePT32.ON : OddEvenModePT32.OFF);
        });

        // Any checked id other than the cooling button is sent as cooling OFF.
        mCoolingModeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onCoolingModeChanged(checkedId == R.id.cooling_radio_button? CoolingMode.ON : CoolingMode.OFF);
        });

        mTemperatureCorrectionSeekBar.setOnProgressChangedListener(new CustomProgressBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final int progress) {
                updateTemperatureCorrection(progress);
            }

            @Override
            public void onProgressChangeFinished(final int progress) {
                onTemperatureCorrectionChangeFinished(progress);
            }
        });

        // update layout to new layout
        updateLayout();
    }

    @Override
    public void saveChanges() {
        Log.d(TAG, "saveChanges()");
        super.saveChanges();

        // read and save ethernet address
        final String ethernetAddress = mAddressEditText.getText().toString();
        mDatabase.setConstant("DEVICE_ETHERNET_ADDRESS", ethernetAddress);

        // read and save password
        final String password = mPasswordEditText.getText().toString();
        mDatabase.setConstant(ElektrobockConstant.PASSWORD, password);
        // An unchanged password, e.g. one just used by onConnectButtonClick, is stored but not
        // sent again.
        if(!password.equals(mPassword)) {
            mConnection.setConstant(ElektrobockConstant.PASSWORD);
        }
    }

    @Override
    protected void registerBroadcasts() {
        Log.d(TAG, "registerBroadcasts()");
        super.registerBroadcasts();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTED");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONSTANT");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts()");
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        setActivityIndex(2);
        setLayoutResource(R.layout.settings_activity);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        mAnalytics.sendView(R.string.fa_screen_settings);
    }

    /**
     * Shows each row only if the connected model and firmware version expose its constant. The
     * temperature range row needs both the minimum and the maximum constant.
     */
    private void updateVisibility() {
        Log.d(TAG, "updateVisibility()");
        final ThermostatModel model = ThermostatPT32WiFi.getThermostatModel();
        final String version = ThermostatPT32WiFi.getThermostatVersion();
        mPasswordContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.PASSWORD, model, version)? View.VISIBLE : View.GONE);
        mLanguageContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ThermostatPT32Constant.DEVICE_LANGUAGE, model, version)? View.VISIBLE : View.GONE);
        mTemperatureRangeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.MIN_TEMPERATURE, model, version) && VersionUtilsPT32.isConstantVisible(ElektrobockConstant.MAX_TEMPERATURE, model, version)? View.VISIBLE : View.GONE);
        mRegulationTypeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ThermostatPT32Constant.REGULATION_TYPE, model, version)? View.VISIBLE : View.GONE);
        final boolean hasPidRegulationType = VersionUtilsPT32.hasPidRegulationType(model, version);
        mPidRadioButton.setVisibility(hasPidRegulationType? View.VISIBLE : View.GONE);
        // Without the PID button the PI button is the last one shown, so it gets the right-rounded
        // background; with PID present it takes the plain one.
        mPiRadioButton.setBackgroundResource(hasPidRegulationType? R.drawable.button_background : R.drawable.right_rounded_button_background);
        mHysteresisValueContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.HYSTERESIS_VALUE, model, version)? View.VISIBLE : View.GONE);
        mIntervalContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.PI_REGULATION_INTERVAL, model, version)? View.VISIBLE : View.GONE);
        mHysteresisMinOnTimeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.HYSTERESIS_MINIMUM_ON_TIME, model, version)? View.VISIBLE : View.GONE);
        mPiMinOnTimeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.PI_REGULATION_MINIMUM_ON_TIME, model, version)? View.VISIBLE : View.GONE);
        mBandwidthContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.PI_REGULATION_PROPORTIONALITY_BAND, model, version)? View.VISIBLE : View.GONE);
        mRegulationModeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.REGULATION_MODE, model, version)? View.VISIBLE : View.GONE);
        mSummerModeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ThermostatPT32Constant.SUMMER_MODE, model, version)? View.VISIBLE : View.GONE);
        mOddEvenModeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ThermostatPT32Constant.ODD_EVEN_MODE, model, version)? View.VISIBLE : View.GONE);
        mCoolingModeContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ThermostatPT32Constant.COOLING_MODE, model, version)? View.VISIBLE : View.GONE);
        mTemperatureCorrectionContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ThermostatPT32Constant.TEMPERATURE_CORRECTION, model, version)? View.VISIBLE : View.GONE);
        mBoilerMaintenanceContainer.setVisibility(VersionUtilsPT32.isConstantVisible(ElektrobockConstant.MAINTENANCE_DATE, model, version)? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the connection. The typed address is stored in both cases so a later connect uses
     * it, and a DISCONNECTED flag records whether the user chose to be disconnected.
     */
    private void onConnectButtonClick() {
        Log.d(TAG, "onConnectButtonClick()");
        hideSoftKeyboard();
        mDatabase.setConstant("DEVICE_ETHERNET_ADDRESS", mAddressEditText.getText().toString());
        if(mConnection.isConnected()) {
            mConnection.disconnect(false);
            mDatabase.setConstant("DISCONNECTED", true);
        }
        else {
            // mPassword is set to the password used to connect so saveChanges does not send the
            // same password again.
            mPassword = mPasswordEditText.getText().toString();
            mDatabase.setConstant(ElektrobockConstant.PASSWORD, mPassword);
            connect();
            mDatabase.setConstant("DISCONNECTED", false);
        }
    }

    /**
     * Position is used as an index into DeviceLanguage.values(), matching the ordinal mapping in
     * loadContent.
     */
    private void onLanguageSelected(final int language) {
        Log.d(TAG, "onLanguageSelected(): language: " + language);
        mDatabase.setConstant(ThermostatPT32Constant.DEVICE_LANGUAGE, DeviceLanguage.values()[language]);
        mConnection.setConstant(ThermostatPT32Constant.DEVICE_LANGUAGE);
    }

    /**
     * While dragging, the other limit is read from the slider itself so the label shows the pair
     * as currently set.
     */
    private void onMinTemperatureChanged(final int minTemperature) {
        Log.d(TAG, "onMinTemperatureChanged(): minTemperature: " + minTemperature);
        final int maxTemperature = mTemperatureRangeDoubleSeekBar.getMaxProgress();
        updateTemperatureRange(minTemperature, maxTemperature);
    }

    /**
     * mConnection.setConstant receives only the key, so the value is put into the database first;
     * the same order holds for every handler below.
     */
    private void onMinTemperatureChangeFinished(final int minTemperature) {
        Log.d(TAG, "onMinTemperatureChangeFinished(): minTemperature: " + minTemperature);
        mDatabase.setConstant(ElektrobockConstant.MIN_TEMPERATURE, minTemperature);
        mConnection.setConstant(ElektrobockConstant.MIN_TEMPERATURE);
    }

    private void onMaxTemperatureChanged(final int maxTemperature) {
        Log.d(TAG, "onMaxTemperatureChanged(): maxTemperature: " + maxTemperature);
        final int minTemperature = mTemperatureRangeDoubleSeekBar.getMinProgress();
        updateTemperatureRange(minTemperature, maxTemperature);
    }

    private void onMaxTemperatureChangeFinished(final int maxTemperature) {
        Log.d(TAG, "onMaxTemperatureChangeFinished(): maxTemperature: " + maxTemperature);
        mDatabase.setConstant(ElektrobockConstant.MAX_TEMPERATURE, maxTemperature);
        mConnection.setConstant(ElektrobockConstant.MAX_TEMPERATURE);
    }

    /**
     * Stores and sends the new type. When the device's model and version have no REGULATION_TYPE
     * constant, the hysteresis slider and label show the stored hysteresis value for the
     * hysteresis type and 0 otherwise; this touches only the views, not the database.
     */
    private void onRegulationTypeChanged(final RegulationType regulationType) {
        Log.d(TAG, "onRegulationTypeChanged(): regulationType: " + regulationType);
        mDatabase.setConstant(ThermostatPT32Constant.REGULATION_TYPE, regulationType);
        mConnection.setConstant(ThermostatPT32Constant.REGULATION_TYPE);
        final ThermostatModel thermostatModel = ThermostatPT32WiFi.getThermostatModel();
        final String thermostatVersion = ThermostatPT32WiFi.getThermostatVersion();
        if(!VersionUtilsPT32.hasConstant(ThermostatPT32Constant.REGULATION_TYPE, thermostatModel, thermostatVersion)) {
            final int hysteresisValue = regulationType == RegulationType.HYSTERESIS ? mDatabase.getIntConstant(ElektrobockConstant.HYSTERESIS_VALUE) : 0;
            mHysteresisValueCustomSeekBar.setProgress(fromHysteresisValue(hysteresisValue));
            updateHysteresisValue(hysteresisValue);
        }
    }

    private void onHysteresisValueChanged(final int hysteresisValue) {
        Log.d(TAG, "onHysteresisValueChanged(): hysteresisValue: " + hysteresisValue);
        mDatabase.setConstant(ElektrobockConstant.HYSTERESIS_VALUE, hysteresisValue);
        mConnection.setConstant(ElektrobockConstant.HYSTERESIS_VALUE);
    }

    private void onIntervalChanged(final int interval) {
        Log.d(TAG, "onIntervalChanged(): interval: " + interval);
        mDatabase.setConstant(ElektrobockConstant.PI_REGULATION_INTERVAL, interval);
        mConnection.setConstant(ElektrobockConstant.PI_REGULATION_INTERVAL);
    }

    private void onHysteresisMinOnTimeChanged(final int hysteresisMinOnTime) {
        Log.d(TAG, "onHysteresisMinOnTimeChanged(): hysteresisMinOnTime: " + hysteresisMinOnTime);
        mDatabase.setConstant(ElektrobockConstant.HYSTERESIS_MINIMUM_ON_TIME, hysteresisMinOnTime);
        mConnection.setConstant(ElektrobockConstant.HYSTERESIS_MINIMUM_ON_TIME);
    }

    private void onPiMinOnTimeChanged(final int piMinOnTime) {
        Log.d(TAG, "onPiMinOnTimeChanged(): piMinOnTime: " + piMinOnTime);
        mDatabase.setConstant(ElektrobockConstant.PI_REGULATION_MINIMUM_ON_TIME, piMinOnTime);
        mConnection.setConstant(ElektrobockConstant.PI_REGULATION_MINIMUM_ON_TIME);
    }

    private void onBandwidthChanged(final int bandwidth) {
        Log.d(TAG, "onBandwidthChanged(): bandwidth: " + bandwidth);
        mDatabase.setConstant(ElektrobockConstant.PI_REGULATION_PROPORTIONALITY_BAND, bandwidth);
        mConnection.setConstant(ElektrobockConstant.PI_REGULATION_PROPORTIONALITY_BAND);
    }

    private void onRegulationModeChanged(final RegulationMode mode) {
        Log.d(TAG, "onRegulationModeChanged(): mode: " + mode);
        mDatabase.setConstant(ElektrobockConstant.REGULATION_MODE, mode);
        mConnection.setConstant(ElektrobockConstant.REGULATION_MODE);
    }

    private void onSummerModeChanged(final SummerMode mode) {
        Log.d(TAG, "onSummerModeChanged(): mode: " + mode);
        mDatabase.setConstant(ThermostatPT32Constant.SUMMER_MODE, mode);
        mConnection.setConstant(ThermostatPT32Constant.SUMMER_MODE);
    }

    private void onOddEvenModeChanged(final OddEvenModePT32 mode) {
        Log.d(TAG, "onOddEvenModeChanged(): mode: " + mode);
        mDatabase.setConstant(ThermostatPT32Constant.ODD_EVEN_MODE, mode);
        mConnection.setConstant(ThermostatPT32Constant.ODD_EVEN_MODE);
    }

    private void onCoolingModeChanged(final CoolingMode mode) {
        Log.d(TAG, "onCoolingModeChanged(): mode: " + mode);
        mDatabase.setConstant(ThermostatPT32Constant.COOLING_MODE, mode);
        mConnection.setConstant(ThermostatPT32Constant.COOLING_MODE);
    }

    private void onTemperatureCorrectionChangeFinished(final int value) {
        Log.d(TAG, "onTemperatureCorrectionChangeFinished(): " + value);
        mDatabase.setConstant(ThermostatPT32Constant.TEMPERATURE_CORRECTION, value);
        mConnection.setConstant(ThermostatPT32Constant.TEMPERATURE_CORRECTION);
    }

    /**
     * Updates the label, then stores and sends the date; the Calendar passed in is
     * mMaintenanceDate itself, mutated by the picker.
     */
    private void onMaintenanceDateChanged(final Calendar date) {
        Log.d(TAG, "onMaintenanceDateChanged(): date: " + date);
        mBoilerMaintenanceTextView.setText(mDateFormat.format(date.getTime()));
        mDatabase.setConstant(ElektrobockConstant.MAINTENANCE_DATE, date);
        mConnection.setConstant(ElektrobockConstant.MAINTENANCE_DATE);
    }

    /**
     * Values are half degrees, so min 10 and max 60 are shown as 5.0 and 30.0 with the degree
     * symbol, joined by " - ".
     */
    private void updateTemperatureRange(final int minTemperature, final int maxTemperature) {
        Log.d(TAG, "updateTemperatureRange(): minTemperature: " + minTemperature + ", maxTemperature: " + maxTemperature);
        mTemperatureRangeTextView.setText(android.text.TextUtils.concat(TextUtils.appendDegreesSymbol(minTemperature / 2f), " - ", TextUtils.appendDegreesSymbol(maxTemperature / 2f)));
    }

    /**
     * Hysteresis is in tenths of a degree: 15 is shown as 1.5 with the degree symbol.
     */
    private void updateHysteresisValue(final int hysteresisValue) {
        Log.d(TAG, "updateHysteresisValue(): hysteresisValue: " + hysteresisValue);
        mHysteresisValueTextView.setText(TextUtils.appendDegreesSymbol(hysteresisValue / 10f));
    }

    private void updateInterval(final int interval) {
        Log.d(TAG, "updateInterval(): interval: " + interval);
        mIntervalTextView.setText(interval + " min");
    }

    private void updateHysteresisMinOnTime(final int hysteresisMinOnTime) {
        Log.d(TAG, "updateHysteresisMinOnTime(): hysteresisMinOnTime: " + hysteresisMinOnTime);
        mHysteresisMinOnTimeTextView.setText(hysteresisMinOnTime + " min");
    }

    private void updatePiMinOnTime(final int piMinOnTime) {
        Log.d(TAG, "updatePiMinOnTime(): piMinOnTime: " + piMinOnTime);
        mPiMinOnTimeTextView.setText(piMinOnTime + " min");
    }

    /**
     * Bandwidth is in tenths of a degree, like the hysteresis value: 25 is shown as 2.5.
     */
    private void updateBandwidth(final int bandwidth) {
        Log.d(TAG, "updateBandwidth(): bandwidth: " + bandwidth);
        mBandwidthTextView.setText(TextUtils.appendDegreesSymbol(bandwidth / 10f));
    }

    /**
     * Subtracts the offset of 100 and scales to degrees with a forced sign: 87 gives -1.3, 112
     * gives +1.2 and 100 gives +0.0; the decimal separator follows the default locale.
     */
    private void updateTemperatureCorrection(final int temperature) {
        Log.d(TAG, "updateTemperatureCorrection(): temperature: " + temperature);
        mTemperatureCorrectionTextView.setText(TextUtils.appendDegreesSymbol(String.format(Locale.getDefault(), "%+.1f", (temperature - 100) * 0.1f)));
    }

    /**
     * Progress must be a valid table index, which the 0..11 slider range set in setupLayout keeps.
     */
    private int toHysteresisValue(final int progress) {
        Log.d(TAG, "toHysteresisValue(): progress: " + progress);
        return mHysteresisValues[progress];
    }

    /**
     * Linear search for the table position of a device value; returns the first match or -1 when
     * the value is not listed, e.g. 0 or 7.
     */
    private int fromHysteresisValue(final int hysteresisValue) {
        Log.d(TAG, "toHysteresisValue(): hysteresisValue: " + hysteresisValue);
        for(int i = 0; i < mHysteresisValues.length; i++) {
            if(mHysteresisValues[i] == hysteresisValue) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the allowed PI minimum on time from the interval: above 17 gives 3..5, 13-17 gives
     * 2..4, 8-12 gives 1..3, 5-7 gives only 1, and 4 or less gives 1..5. For example an interval
     * of 10 allows 1 to 3.
     */
    private void setPiMinOnTimeBounds(final int interval) {
        Log.d(TAG, "setPiMinOnTimeBounds(): interval: " + interval);
        final int min;
        final int max;
        if(interval > 17) {
            min = 3;
            max = 5;
        }
        else if(interval > 12) {
            min = 2;
            max = 4;
        }
        else if(interval > 7) {
            min = 1;
            max = 3;
        }
        else if(interval > 4) {
            min = 1;
            max = 1;
        }
        else {
            min = 1;
            max = 5;
        }

        // Minimum and progress are read before the new bounds are applied so a progress changed by
        // them can be detected.
        final int oldMin = mPiMinOnTimeCustomSeekBar.getMin();
        final int oldProgress = mPiMinOnTimeCustomSeekBar.getProgress();

        // Maximum is set before minimum.
        mPiMinOnTimeCustomSeekBar.setMax(max);
        mPiMinOnTimeCustomSeekBar.setMin(min);

        // A changed progress is stored and sent only when the minimum before this call was above
        // zero, so a call made before any bounds were applied does not send a value.
        if((oldMin > 0) && (oldProgress != mPiMinOnTimeCustomSeekBar.getProgress())) {
            onPiMinOnTimeChanged(mPiMinOnTimeCustomSeekBar.getProgress());
        }
    }

    /**
     * Receives connection and constant broadcasts; it keeps the connect button text in step with
     * the connection and reloads the screen when a device constant arrives.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver.onReceive(): action: " + action);

            switch(action) {
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTION_STATE": {
                    // The state extra defaults to false, so a missing value shows the connect
                    // text.
                    final boolean connected = intent.getBooleanExtra("connected", false);
                    mConnectButton.setText(connected? R.string.disconnect_text : R.string.connect_text);
                    break;
                }
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED": {
                    mConnectButton.setText(R.string.disconnect_text);
                    break;
                }
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTED": {
                    mConnectButton.setText(R.string.connect_text);
                    break;
                }
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONSTANT": {
                    // The id is looked up in both constant sets; a match in the general set is
                    // checked first, so the PT32 set is used only when the general lookup returns
                    // null.
                    final String id = intent.getStringExtra("id");
                    final ElektrobockConstant elektrobockConstant = ElektrobockConstant.fromId(id);
                    final ThermostatPT32Constant thermostatPT32Constant = ThermostatPT32Constant.fromId(id);
                    if(elektrobockConstant != null) {
                        // During a collision the reload is skipped and the views keep what the
                        // user has set.
                        if(!mConnection.isCollision()) {
                            loadContent();
                        }
                    }
                    else if(thermostatPT32Constant != null) {
                        switch(thermostatPT32Constant) {
                            // A THERMOSTAT_MODEL update does not reload the screen; every other
                            // PT32 constant does, collision permitting.
                            case THERMOSTAT_MODEL: {
                                break;
                            }
                            default: {
                                if (!mConnection.isCollision()) {
                                    loadContent();
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                default: {
                    Log.w(TAG, "onReceive(): received unknown broadcast: " + action);
                    break;
                }
            }
        }
    }
}
