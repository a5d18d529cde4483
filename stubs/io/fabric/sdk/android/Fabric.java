/*
 * Stand-in for Fabric, the remote service that hosts Crashlytics (not served by any registry).
 * It starts nothing and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        Log.d(TAG, "with(): " + kits.length + " kit(s), nothing is sent");
    }
}
