/*
 * Forwards each screen view to up to two analytics backends, a Google Analytics tracker and a
 * Firebase logger, chosen once by the constructor flags. A backend whose flag was false stays null
 * and every sendView call skips it, so with both flags false the calls do nothing.
 */
package com.evtevia.utils.analytics;

import android.content.Context;

public class Analytics {

    private FirebaseAnalytics mFirebaseAnalytics;

    private GoogleAnalytics mGoogleAnalytics;

    public Analytics(Context context,
                     int gaConfigResourceId,
                     boolean googleAnalyticsEnabled,
                     boolean firebaseAnalyticsEnabled,
                     boolean debug) {
        // Each backend is built only when its flag is set, and the debug flag reaches only the
        // Google Analytics side.
        if (googleAnalyticsEnabled)
            mGoogleAnalytics = new GoogleAnalytics(context, gaConfigResourceId, debug);
        if (firebaseAnalyticsEnabled)
            mFirebaseAnalytics = new FirebaseAnalytics(context);
    }

    public void sendView(int resourceId) {
        if (mGoogleAnalytics != null)
            mGoogleAnalytics.sendView(resourceId);
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.sendView(resourceId);
    }

    public void sendView(String name) {
        if (mGoogleAnalytics != null)
            mGoogleAnalytics.sendView(name);
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.sendView(name);
    }
}
