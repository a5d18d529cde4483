/*
 * Keeps one process-wide Application instance and exposes its database, connection helper and
 * shared background gradient through static accessors. onCreate wires everything in a fixed order:
 * logging, crash reporting, the dependency graph, then the instance, database, a started
 * connection thread and the helper that wraps it. Most accessors dereference mInstance or the
 * drawable, so they must only be called after onCreate has run. Flags such as NEW, DIRTY and the
 * thermostat model are read from constants stored in the database under string keys.
 */
package com.evtevia.thermostatpt32wifi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evtevia.elektrobockprotocol.connection.Connection;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.elektrobockprotocol.service.DependencyInjector;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.thermostatpt32wifi.helper.ConnectionHelper;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32ConnectionThread;
import com.evtevia.thermostatpt32wifi.service.ThermostatPT32Module;
import com.evtevia.thermostatpt32wifi.utils.BackgroundUtils;
import com.evtevia.utils.Log;

import dagger.ObjectGraph;

import io.fabric.sdk.android.Fabric;

public class ThermostatPT32WiFi extends Application {
    private static final String TAG = "com.evtevia.thermostapt32wifi.ThermostatPT32WiFi";

    private static ThermostatPT32WiFi mInstance;

    private DatabaseHelper mDatabase;
    private ConnectionHelper mConnection;
    private ThermostatPT32ConnectionThread mConnectionThread;

    private static int mActivityIndex;

    private static GradientDrawable mBackgroundDrawable;

    /**
     * Returns null until onCreate assigns mInstance, and the other accessors that go through
     * mInstance throw before then.
     */
    public static Context get() {
        return mInstance;
    }

    public static DatabaseHelper getDatabase() {
        return mInstance.mDatabase;
    }

    public static ConnectionHelper getConnection() {
        return mInstance.mConnection;
    }

    public static int getActivityIndex() {
        return mActivityIndex;
    }

    public static void setActivityIndex(int activityIndex) {
        mActivityIndex = activityIndex;
    }

    public static Drawable getBackgroundDrawable() {
        return mBackgroundDrawable;
    }

    /**
     * A null array or one with fewer than two colors is ignored, so the gradient keeps its current
     * colors instead of receiving an incomplete list.
     */
    public static void setBackgroundColors(int[] colors) {
        if (colors != null && colors.length >= 2)
            mBackgroundDrawable.setColors(colors);
    }

    public static void sendToBackground() {
        Log.d(TAG, "sendToBackground()");

        // Opens the home screen, which moves this app out of the foreground;
        // FLAG_ACTIVITY_NEW_TASK is required because an Application context, not an Activity,
        // starts it.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mInstance.startActivity(startMain);
    }

    public static boolean isTablet() {
        Log.d(TAG, "isTablet()");

        return mInstance.getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isNewApplication() {
        // With no stored NEW constant the result is true, so a fresh database reports a new
        // application.
        boolean isNew = mInstance.mDatabase.getBooleanConstant("NEW", true);

        Log.d(TAG, "isNewApplication(): isNew: " + isNew);

        return isNew;
    }

    public static boolean isDirty() {
        // With no stored DIRTY constant the result is false.
        boolean isDirty = mInstance.mDatabase.getBooleanConstant("DIRTY", false);

        Log.d(TAG, "isDirty(): isDirty: " + isDirty);

        return isDirty;
    }

    public static ThermostatModel getThermostatModel() {
        // The cast yields null when nothing is stored, but throws ClassCastException if another
        // type sits under this key.
        return (ThermostatModel) mInstance.mDatabase.getConstant(ThermostatPT32Constant.THERMOSTAT_MODEL);
    }

    public static String getThermostatVersion() {
        return mInstance.mDatabase.getStringConstant(ThermostatPT32Constant.FIRMWARE_VERSION);
    }

    public static boolean isInPT32WiFiNetwork() {
        Log.d(TAG, "isInPT32WiFiNetwork()");

        boolean result = false;

        WifiManager wifiManager = (WifiManager) mInstance.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // Android often returns the SSID wrapped in quotes, so a substring match is used; for
            // example "\"PT32_WIFI_7\"" contains PT32_WIFI and gives true.
            String ssid = wifiInfo.getSSID();
            if (ssid != null)
                result = ssid.contains("PT32_WIFI");
        }

        return result;
    }

    @Override
    public void onCreate() {
        // Set before the first Log.d call so that onCreate's own messages already follow the
        // configured level and file setting.
        Log.LEVEL = Config.LOG_LEVEL;
        Log.LOG_TO_FILE = Config.LOG_TO_FILE;

        Log.d(TAG, "onCreate()");

        super.onCreate();

        if (Config.CRASHLYTICS_ENABLED)
            Fabric.with(this, new Crashlytics());

        // The graph is installed before any helper below is constructed.
        DependencyInjector.setGraph(ObjectGraph.create(new ThermostatPT32Module()));

        // From this point the static getters can work.
        mInstance = this;
        mDatabase = new DatabaseHelper(this);
        mConnectionThread = new ThermostatPT32ConnectionThread(this);
        // The thread is started before ConnectionHelper receives it.
        mConnectionThread.start();
        mConnection = new ConnectionHelper(this, mConnectionThread);
        mActivityIndex = 0;
        mBackgroundDrawable = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.activity_background);
        setBackgroundColors(BackgroundUtils.getGradientColors(0.5f));

        int databaseVersion = mDatabase.getVersion();
        Log.d(TAG, "onCreate(): databaseVersion: " + databaseVersion);

        // The expected version appears only in the log text; nothing here compares it with
        // databaseVersion.
        if (Config.CRASHLYTICS_ENABLED)
            Crashlytics.log("ThermostatPT32WiFi.onCreate(): databaseVersion: " + databaseVersion + ", expectedVersion: 1");

        // Rewritten on every process start, so each run begins marked as connected with the
        // ETHERNET protocol whatever the previous run stored.
        mDatabase.setConstant("DISCONNECTED", false);
        mDatabase.setConstant("COMMUNICATION_PROTOCOL", Connection.Protocol.ETHERNET);
    }

    @Override
    public void onTerminate() {
        // Only logs; Android does not call onTerminate on production devices, so no cleanup is
        // placed here.
        Log.d(TAG, "onTerminate()");

        super.onTerminate();
    }
}
