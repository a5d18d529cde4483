/*
 * Base screen for the app: it builds a shared bottom bar of four tab radio buttons with a sliding
 * activity indicator, a loading spinner that swaps with the content, and a not-connected panel,
 * and it reacts to local broadcasts from the thermostat service. A subclass must set its layout
 * resource and tab index before onCreate runs, because onCreate inflates that layout and the index
 * decides which tab is checked, where back goes and where the indicator moves. onCreate registers
 * the receiver, looks up and wires the views, refreshes them, then binds the service, and
 * onDestroy undoes the binding and the registration. Service broadcasts toggle the loading and
 * connected flags, and updateLayout reads the thermostat model and firmware version from the
 * database to decide whether the graph tab exists.
 */
package com.evtevia.thermostatpt32wifi.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.elektrobockprotocol.utils.VersionUtilsPT32;
import com.evtevia.thermostatpt32wifi.Config;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.thermostatpt32wifi.helper.ConnectionHelper;
import com.evtevia.thermostatpt32wifi.widget.ActivityIndicator;
import com.evtevia.thermostatpt32wifi.widget.CircleClipView;
import com.evtevia.utils.Log;
import com.evtevia.utils.analytics.Analytics;
import com.evtevia.utils.utils.AndroidUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private final static String TAG = BaseActivity.class.getName();

    /**
     * Layout passed to setContentView in onCreate; it must contain every id that setupLayout looks
     * up, or the later calls on those views throw.
     */
    private int mLayoutResource;
    /**
     * Tab position of this screen: 0 mode, 1 programs, 2 settings, 3 graph, matching the radio
     * buttons and the screens they start.
     */
    private int mActivityIndex;
    /**
     * True from setupLayout until this screen's first onStop.
     */
    private boolean mIsFirstRun;
    /**
     * True only between onResume and onPause; error and collision broadcasts are ignored while it
     * is false.
     */
    private boolean mIsVisible;
    private boolean mIsLoading;
    /**
     * Starts true in setupLayout, so the not-connected panel stays hidden and onResume does not
     * auto-connect until a broadcast reports a disconnect.
     */
    protected boolean mIsConnected;
    private ViewGroup mContentContainer;
    private ProgressBar mLoadingProgressBar;
    private ViewGroup mNotConnectedContainer;
    private CircleClipView mCircleClipView;
    private RadioButton mModeRadioButton;
    private RadioButton mProgramsRadioButton;
    private RadioButton mSettingsRadioButton;
    private RadioButton mGraphRadioButton;
    private ActivityIndicator mActivityIndicator;
    protected ConnectionHelper mConnection;
    protected DatabaseHelper mDatabase;
    protected Analytics mAnalytics;
    /**
     * One instance, so unregisterBroadcasts removes exactly the receiver that registerBroadcasts
     * added.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver();

    public void setActivityIndex(int index) {
        mActivityIndex = index;
    }

    public void setLayoutResource(int resource) {
        mLayoutResource = resource;
    }

    public boolean isFirstRun() {
        return mIsFirstRun;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setLoading(boolean isLoading) {
        Log.d(TAG, "setLoading(): isLoading: " + isLoading);
        mIsLoading = isLoading;

        // Content and spinner are always in opposite states; this needs setupLayout to have run
        // first, since both views are null before it.
        mContentContainer.setVisibility(mIsLoading ? View.GONE : View.VISIBLE);
        mLoadingProgressBar.setVisibility(!mIsLoading ? View.GONE : View.VISIBLE);
    }

    public void hideSoftKeyboard() {
        Log.d(TAG, "hideSoftKeyboard()");
        if(getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }

        // Uses the decor view's window token, so the keyboard is hidden even when no view holds
        // focus.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public boolean canConnect() {
        return mConnection.canConnect();
    }

    public void connect() {
        Log.d(TAG, "connect()");

        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off the user is asked first: yes asks the service to enable it and the
        // connect happens later on BROADCAST_ENABLED, while the other answer still tries to
        // connect if a connection is possible.
        if(!wifi.isWifiEnabled()) {
            AndroidUtils.alertDialog(this, R.string.enable_wifi_dialog_title, R.string.enable_wifi_dialog_message,
                    android.R.string.yes, android.R.string.no,
                    (dialog, which) -> onEnableWifiDialogPositiveButtonClick(), (dialog, id) -> onEnableWifiDialogNoResult());
        } else {
            mConnection.connectImmediately();
        }
    }

    public void setupLayout() {
        Log.d(TAG, "setupLayout()");

        // Resets the state flags each time the layout is built, which includes every restart after
        // a configuration change.
        mIsFirstRun = true;
        mIsLoading = false;
        mIsConnected = true;

        mContentContainer = (ViewGroup)findViewById(R.id.content_container);
        mLoadingProgressBar = (ProgressBar)findViewById(R.id.loading_progress_bar);
        mNotConnectedContainer = (ViewGroup)findViewById(R.id.not_connected_container);
        mCircleClipView = (CircleClipView)findViewById(R.id.circle_clip_view);
        mModeRadioButton = (RadioButton)findViewById(R.id.mode_radio_button);
        mProgramsRadioButton = (RadioButton)findViewById(R.id.programs_radio_button);
        mSettingsRadioButton = (RadioButton)findViewById(R.id.settings_radio_button);
        mGraphRadioButton = (RadioButton)findViewById(R.id.graph_radio_button);
        mActivityIndicator = (ActivityIndicator)findViewById(R.id.activity_indicator);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_background));
        }

        // Size the activity indicator once the layout has been measured
        mContentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int buttonSize = getResources().getDimensionPixelSize(R.dimen.activity_button_height);
                int indicatorRadius = getResources().getDimensionPixelSize(R.dimen.activity_indicator_radius);
                // Indicator height is the tab button height plus the indicator radius, e.g. 48 px
                // + 6 px = 54 px.
                int size = buttonSize + indicatorRadius;

                ViewGroup.LayoutParams params = mActivityIndicator.getLayoutParams();
                params.height = size;
                mActivityIndicator.setLayoutParams(params);

                // Removing the listener makes the sizing run once; left in place, each layout pass
                // would set new params and request yet another layout.
                mContentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mCircleClipView.setActivityBackground(ThermostatPT32WiFi.getBackgroundDrawable());
        mCircleClipView.setCircleColor(ContextCompat.getColor(this, R.color.widget_panel_background));
        mCircleClipView.setBorderWidth(getResources().getDimensionPixelSize(R.dimen.widget_panel_padding));

        // Each tab ignores unchecks and a check of its own index, so onResume and onPause can
        // re-check the current tab without relaunching this screen.
        mModeRadioButton.setOnCheckedChangeListener((button, checked) -> {
            if(checked && (mActivityIndex != 0)) {
                MainActivity.start(this);
            }
        });

        mProgramsRadioButton.setOnCheckedChangeListener((button, checked) -> {
            if(checked && (mActivityIndex != 1)) {
                ProgramsActivity.start(this);
            }
        });

        mSettingsRadioButton.setOnCheckedChangeListener((button, checked) -> {
            if(checked && (mActivityIndex != 2)) {
                SettingsActivity.start(this);
            }
        });

        mGraphRadioButton.setOnCheckedChangeListener((button, checked) -> {
            if(checked && (mActivityIndex != 3)) {
                GraphActivity.start(this);
            }
        });

        mActivityIndicator.setRadius(getResources().getDimensionPixelSize(R.dimen.activity_indicator_radius));
    }

    public void updateLayout() {
        Log.d(TAG, "updateLayout()");

        // The panel shows only after a broadcast has cleared mIsConnected.
        mNotConnectedContainer.setVisibility(mIsConnected ? View.GONE : View.VISIBLE);

        ThermostatModel thermostatModel = (ThermostatModel)mDatabase.getConstant(ThermostatPT32Constant.THERMOSTAT_MODEL);
        String firmwareVersion = mDatabase.getStringConstant(ThermostatPT32Constant.FIRMWARE_VERSION);

        // The graph tab exists only when the stored model and firmware support temperature
        // statistics, and the indicator then has 4 slots instead of 3.
        boolean hasTemperatureStatistics = VersionUtilsPT32.hasTemperatureStatistics(thermostatModel, firmwareVersion);

        mGraphRadioButton.setVisibility(hasTemperatureStatistics ? View.VISIBLE : View.GONE);

        mActivityIndicator.setSize(hasTemperatureStatistics ? 4 : 3);
        // Placed with the flag false here; onResume is the one place that passes true, after first
        // placing it at the previous screen's index.
        mActivityIndicator.setIndex(mActivityIndex, false);
    }

    /**
     * Empty hook; it runs on resume unless a collision is pending, and after a synchronization
     * finishes.
     */
    public void loadContent() {
    }

    /**
     * Empty hook; it runs from onPause while the screen still counts as visible.
     */
    public void saveChanges() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");

        super.onConfigurationChanged(newConfig);

        // Every configuration change rebuilds the screen by relaunching it instead of letting the
        // existing views adjust.
        restart();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");

        // Back is ignored while loading; the mode tab disconnects and moves the app to the
        // background, and any other tab returns to the mode screen.
        if(!mIsLoading) {
            switch(mActivityIndex) {
                case 0:
                    mConnection.disconnect(true);
                    ThermostatPT32WiFi.sendToBackground();
                    break;
                default:
                    MainActivity.start(this);
                    break;
            }
        }
    }

    protected void registerBroadcasts() {
        Log.d(TAG, "registerBroadcasts()");

        IntentFilter filter = new IntentFilter();
        // Only actions added here reach onReceive, so this list and the receiver's switch must
        // change together.
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_ERROR");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_COMMAND_FAILED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_ENABLED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTING");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTING");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_READY");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_INVALID_PASSWORD");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_COLLISION");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STARTED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_FINISHED");
        filter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTION_STATE");

        // LocalBroadcastManager only sees broadcasts sent inside this process through the same
        // manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    protected void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts()");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    protected void restart() {
        Log.d(TAG, "restart()");

        Intent intent = getIntent();
        // The transition is suppressed both for the finish and for the new start, and reusing
        // getIntent keeps the extras the screen was launched with.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Database and connection helpers come from the application object and are shared by all
        // screens.
        mDatabase = ThermostatPT32WiFi.getDatabase();
        mConnection = ThermostatPT32WiFi.getConnection();
        mAnalytics = new Analytics(this, R.xml.app_tracker, true, true, false);

        // Inflation must happen before setupLayout, whose lookups need the inflated views.
        setContentView(mLayoutResource);

        registerBroadcasts();
        setupLayout();
        updateLayout();

        // Paired with unbindService in onDestroy.
        mConnection.bindService();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");

        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        mIsVisible = true;

        // Auto-reconnect happens only when a connection is possible, the screen is marked
        // disconnected, the stored DISCONNECTED flag is unset and this is not a new application;
        // the error handlers and the sync dialog's cancel set that flag to stop repeated retries.
        if(canConnect() && !mIsConnected && !mDatabase.getBooleanConstant("DISCONNECTED") && !ThermostatPT32WiFi.isNewApplication()) {
            connect();
        }

        // The background drawable is shared across screens, so its callback is pointed at this
        // screen's clip view to have its invalidations redraw the screen now showing.
        ThermostatPT32WiFi.getBackgroundDrawable().setCallback(mCircleClipView);

        switch(mActivityIndex) {
            case 0: mModeRadioButton.setChecked(true); break;
            case 1: mProgramsRadioButton.setChecked(true); break;
            case 2: mSettingsRadioButton.setChecked(true); break;
            case 3: mGraphRadioButton.setChecked(true); break;
        }

        // Indicator first jumps to the tab the previous screen stored, then moves to this one;
        // e.g. going from programs to settings it is set to 1, then moved to 2.
        mActivityIndicator.setIndex(ThermostatPT32WiFi.getActivityIndex(), false);
        mActivityIndicator.setIndex(mActivityIndex, true);
        ThermostatPT32WiFi.setActivityIndex(mActivityIndex);

        // During a collision the content waits; the sync that follows ends with
        // BROADCAST_SYNCHRONIZATION_FINISHED, which loads it.
        if(!mConnection.isCollision()) {
            loadContent();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();

        // Tapping another tab checks that button before this screen pauses; re-checking this
        // screen's own button resets the bar for when the user returns here.
        switch(mActivityIndex) {
            case 0: mModeRadioButton.setChecked(true); break;
            case 1: mProgramsRadioButton.setChecked(true); break;
            case 2: mSettingsRadioButton.setChecked(true); break;
            case 3: mGraphRadioButton.setChecked(true); break;
        }

        saveChanges();

        mIsVisible = false;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");

        super.onStop();

        // Any later onResume sees false, so subclasses can tell the first showing from a return.
        mIsFirstRun = false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();

        // Mirrors onCreate: the service binding and the receiver registration are both undone.
        mConnection.unbindService();
        unregisterBroadcasts();
    }

    private void onEnableWifiDialogPositiveButtonClick() {
        Log.d(TAG, "onEnableWifiDialogPositiveButtonClick()");

        // Asks the service to enable Wi-Fi; when it reports BROADCAST_ENABLED, the receiver calls
        // connect.
        Intent intent = new Intent("com.evtevia.elektrobockprotocol.service.ACTION_ENABLE", null, this, ElektrobockService.class);
        startService(intent);
    }

    private void onEnableWifiDialogNoResult() {
        Log.d(TAG, "onEnableWifiDialogNoResult()");

        if(mConnection.canConnect()) {
            mConnection.connectImmediately();
        }
    }

    private void showSyncDialog() {
        Log.d(TAG, "showSyncDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sync_dialog_title);
        builder.setMessage(R.string.sync_dialog_message);
        // To device sends local data out and from device pulls the thermostat's data in; both show
        // the spinner until the sync finishes.
        builder.setPositiveButton(R.string.sync_dialog_to_device_text, (dialog, which) -> {
            setLoading(true);
            mConnection.synchronizeOut();
        });
        builder.setNegativeButton(R.string.sync_dialog_from_device_text, (dialog, which) -> {
            setLoading(true);
            mConnection.synchronizeIn();
        });
        builder.setOnCancelListener((dialog) -> {
            // Cancelling sets DISCONNECTED, so onResume will not reconnect until that flag is
            // cleared.
            mDatabase.setConstant("DISCONNECTED", true);
            mConnection.disconnect(false);
        });
        builder.show();
    }

    private void onError(ElektrobockService.Error cause, Parcelable data) {
        Log.d(TAG, "onError(): cause: " + cause + ", data: " + data);

        switch(cause) {
            // Both connection failures mark the screen disconnected, so onResume stops retrying,
            // and they clear the spinner.
            case CONNECTION_NOT_POSSIBLE:
            case CONNECTION_FAILED:
                mDatabase.setConstant("DISCONNECTED", true);

                AndroidUtils.alertDialog(this, R.string.error_dialog_title, R.string.connection_failed_dialog_message, android.R.string.ok);
                setLoading(false);
                break;
            case NOT_RESPONDING:
                // A thermostat that stops responding is also dropped before the user is told.
                mConnection.disconnect(false);

                AndroidUtils.alertDialog(this, R.string.error_dialog_title, R.string.not_responding_dialog_message, android.R.string.ok);
                mDatabase.setConstant("DISCONNECTED", true);
                setLoading(false);
                break;
            case COULD_NOT_ADD_COMMAND:
                // Shown only when the config switch is on and the payload really is a Command;
                // other causes reach no case and are ignored.
                if(Config.SHOW_COMMAND_ERROR_DIALOGS && (data instanceof Command)) {
                    Command command = (Command)data;
                    String message = String.format(getString(R.string.could_not_add_command_pattern), Log.toString(command));
                    AndroidUtils.alertDialog(this, R.string.error_dialog_title, message, android.R.string.ok);
                }
                break;
        }
    }

    /**
     * Shares its name with the Android class, which is why the superclass is fully qualified.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "BroadcastReceiver.onReceive(): action: " + action);

            switch(action) {
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_ENABLED":
                    if(canConnect()) {
                        connect();
                    }
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTING":
                    setLoading(true);
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTED":
                    // Loading is not cleared here; the spinner stays until BROADCAST_READY or a
                    // disconnect.
                    mIsConnected = true;
                    updateLayout();
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTING":
                    setLoading(true);
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_DISCONNECTED":
                    mIsConnected = false;
                    setLoading(false);
                    updateLayout();
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_READY":
                    setLoading(false);
                    updateLayout();
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_CONNECTION_STATE":
                    // A missing extra counts as not connected and shows the not-connected panel.
                    mIsConnected = intent.getBooleanExtra("connected", false);
                    updateLayout();
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_ERROR":
                    // Errors are handled only while visible, and a broadcast without a cause is
                    // logged and dropped.
                    if(isVisible()) {
                        ElektrobockService.Error cause = (ElektrobockService.Error)intent.getSerializableExtra("cause");
                        if(cause == null) {
                            Log.e(TAG, "BroadcastReceiver.onReceive(): error cause missing");
                            return;
                        }

                        Parcelable data = intent.getParcelableExtra("data");

                        runOnUiThread(() -> onError(cause, data));
                    }
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_COMMAND_FAILED":
                    if(Config.SHOW_COMMAND_ERROR_DIALOGS) {
                        String message = intent.getStringExtra("data");
                        // Unlike errors, failed commands show a dialog even when this screen is
                        // not visible.
                        AndroidUtils.alertDialog(BaseActivity.this, R.string.error_dialog_title, message, android.R.string.ok, true);
                    }
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_COLLISION":
                    if(isVisible()) {
                        // A new application pulls the thermostat's data in without asking;
                        // otherwise the user picks the sync direction.
                        if(ThermostatPT32WiFi.isNewApplication()) {
                            mConnection.synchronizeIn();
                        } else {
                            showSyncDialog();
                        }
                    }
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_STARTED":
                    setLoading(true);
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_FINISHED":
                    // Content is reloaded before the spinner is hidden, so the freshly synced data
                    // is shown.
                    loadContent();
                    setLoading(false);
                    break;
            }
        }
    }
}
