/*
 * Logs screen views to Firebase Analytics as a custom event that carries the screen name under one
 * bundle key. The wrapped library class has the same simple name as this class, so the field and
 * the constructor use its fully qualified type.
 */
package com.evtevia.utils.analytics;

import android.content.Context;
import android.os.Bundle;

import com.evtevia.utils.Log;

public final class FirebaseAnalytics {

    private static final String TAG = FirebaseAnalytics.class.getName();

    private Context mContext;
    private com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalytics(Context context) {
        mContext = context;
        mFirebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * The resource id is resolved through the stored context before logging, so the logged name is
     * the resource's text, not the id.
     */
    public void sendView(int resourceId) {
        String name = mContext.getString(resourceId);
        Log.d(TAG, "sendView(): name: \"" + name + "\"");
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", name);
        mFirebaseAnalytics.logEvent("screenview", bundle);
    }

    public void sendView(String name) {
        Log.d(TAG, "sendView(): name: \"" + name + "\"");
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", name);
        mFirebaseAnalytics.logEvent("screenview", bundle);
    }
}
