/*
 * Static helpers that check and request runtime permissions through ActivityCompat. The array
 * forms of isGranted and isDenied return true only when every listed permission passes the single
 * check, and they stop at the first failure, so an empty array yields true for both. The request
 * forms start the system prompt, and the result comes back to the activity under requestCode.
 */
package com.evtevia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class Permissions {
    public static boolean isGranted(final Context context, final String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(final Context context, final String[] permissions) {
        for (final String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDenied(final Context context, final String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Not the negation of isGranted on an array: one granted entry makes this false.
     */
    public static boolean isDenied(final Context context, final String[] permissions) {
        for (final String permission : permissions) {
            if (!isDenied(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void request(final Activity activity, final String permission, final int requestCode) {
        final String[] permissions = {permission };
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void request(final Activity activity, final String[] permissions, final int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
