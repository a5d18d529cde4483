/*
 * Stand-in for Crashlytics, the remote crash-reporting service (not served by any registry).
 * It sends nothing anywhere: log lines go to the local Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
