/*
 * Stand-in for the Google Analytics tracker (Google Play services), a remote tracking service.
 * It sends nothing anywhere: each hit goes to the local Android log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final Map<String, String> mParams = new HashMap<>();

    /**
     * Ignored here, while the real tracker then collects the advertising ID with its hits.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void set(String key, String value) {
        mParams.put(key, value);
    }

    public void setScreenName(String name) {
        set("&cd", name);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(mParams);
        params.putAll(hit);
        Log.d(TAG, "send(): " + params);
    }
}
