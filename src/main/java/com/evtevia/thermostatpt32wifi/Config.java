package com.evtevia.thermostatpt32wifi;

/**
 * Global switches read at startup; onCreate copies LOG_LEVEL and LOG_TO_FILE into Log before its
 * first log call.
 */
public class Config {
    /** whether debug mode is enabled */
    public static boolean DEBUG = false;

    /** logs level */
    public static int LOG_LEVEL = 5;

    /** whether to write logs to file */
    public static boolean LOG_TO_FILE = false;

    /** whether to show command error dialogs */
    public static boolean SHOW_COMMAND_ERROR_DIALOGS = false;

    /** whether the watchdog is enabled */
    public static boolean WATCHDOG_ENABLED = true;

    /** whether collisions are enabled */
    public static boolean COLLISIONS_ENABLED = true;

    /** whether to use crashlytics dependency */
    public static boolean CRASHLYTICS_ENABLED = true;
}
