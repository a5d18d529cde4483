/*
 * Stand-in for Google Analytics (Google Play services), a remote tracking service.
 * It sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Logger mLogger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
