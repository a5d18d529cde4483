/*
 * Stand-in for Firebase Analytics, a remote tracking service that needs Google Play services.
 * It sends nothing anywhere: each event goes to the local Android log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent(): " + name + " " + params);
    }
}
