/*
 * Static helpers for dialogs, toasts, fonts, the soft keyboard, view measuring and enabling, the
 * app's version code and the country lookup. The dialog overloads all lead into two full forms.
 * Each full form skips a missing, finishing or destroyed activity, can dismiss the dialog shown
 * before, and then remembers the new one. That remembered dialog, held in a static weak reference,
 * is the only state shared between calls.
 */
package com.evtevia.utils.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevia.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AndroidUtils {

    private static final String TAG = AndroidUtils.class.getName();

    /**
     * The reference is weak, so a dialog that nothing else holds can be collected; get() then
     * returns null and there is nothing to dismiss. It is replaced on every show, so only the
     * newest dialog can be closed later.
     */
    private static WeakReference<AlertDialog> alertDialog = new WeakReference<>(null);

    /**
     * Reads the version code of the app's own package; if the lookup fails, the error is rethrown
     * as an unchecked RuntimeException with the cause attached.
     */
    public static int getApplicationVersionCode(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException("Could not get package info.", exception);
        }
    }

    public static void alertDialog(Activity activity, int title, int message, int buttonText) {
        alertDialog(activity, title, message, buttonText, null);
    }

    public static void alertDialog(Activity activity, int title, int message, int buttonText,
                                   DialogInterface.OnClickListener listener) {
        // Passing -1 as the negative text leaves that button off, so this shows one positive
        // button that runs listener, and any earlier dialog stays open.
        alertDialog(activity, title, message, buttonText, -1, listener, null);
    }

    public static void alertDialog(Activity activity, int title, String message, int buttonText) {
        alertDialog(activity, title, message, buttonText, false);
    }

    public static void alertDialog(Activity activity, int title, String message, int buttonText,
                                   boolean close) {
        // An activity that is null, finishing or destroyed gets no dialog, and the call returns
        // quietly.
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        // dismiss old alert dialog, if needed
        AlertDialog oldAlertDialog = alertDialog.get();
        // close only dismisses the dialog remembered from an earlier call; without it, the new
        // dialog is shown on top of the old one.
        if (close && oldAlertDialog != null)
            oldAlertDialog.dismiss();

        // A buttonText of -1 leaves out the positive button; otherwise the button has a null
        // listener, so a tap only closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // set positive button text, if needed
        if (buttonText != -1)
            builder.setPositiveButton(buttonText, null);
        AlertDialog alertDialog = builder.create();
        AndroidUtils.alertDialog = new WeakReference<>(alertDialog);
        alertDialog.show();
    }

    public static void alertDialog(Activity activity, int title, int message,
                                   int positiveButtonText, int negativeButtonText,
                                   DialogInterface.OnClickListener onPositiveButtonClick,
                                   DialogInterface.OnClickListener onNegativeButtonClick) {
        alertDialog(activity, title, message, positiveButtonText, negativeButtonText, onPositiveButtonClick, onNegativeButtonClick, false);
    }

    public static void alertDialog(Activity activity, int title, int message,
                                   int positiveButtonText, int negativeButtonText,
                                   DialogInterface.OnClickListener onPositiveButtonClick,
                                   DialogInterface.OnClickListener onNegativeButtonClick, boolean close) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        AlertDialog oldAlertDialog = alertDialog.get();
        if (close && oldAlertDialog != null)
            oldAlertDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // A text of -1 leaves that button off, so the dialog may have two, one or no buttons.
        if (positiveButtonText != -1)
            builder.setPositiveButton(positiveButtonText, onPositiveButtonClick);
        if (negativeButtonText != -1)
            builder.setNegativeButton(negativeButtonText, onNegativeButtonClick);
        AlertDialog alertDialog = builder.create();
        AndroidUtils.alertDialog = new WeakReference<>(alertDialog);
        alertDialog.show();
    }

    public static void toast(Activity activity, int message) {
        if (activity == null || activity.isFinishing())
            return;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void toast(Activity activity, String message) {
        if (activity == null || activity.isFinishing())
            return;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static Typeface loadFont(Context context, String fileName) {
        // Fonts are read from the fonts folder of the assets, so "Regular.ttf" loads
        // assets/fonts/Regular.ttf.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
    }

    /**
     * Walks the view tree depth first and gives every TextView, subclasses included, the new
     * typeface; a TextView whose current face is bold keeps bold through the BOLD style. Each
     * recursive call has its own try, so a failure on one view is logged and its siblings are
     * still processed.
     */
    public static void overrideFonts(final Context context,
                                     final View view,
                                     final Typeface typeface) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    AndroidUtils.overrideFonts(context, child, typeface);
                }
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;

                Typeface oldTypeface = textView.getTypeface();
                if (oldTypeface != null && oldTypeface.isBold())
                    textView.setTypeface(typeface, Typeface.BOLD);
                else
                    textView.setTypeface(typeface);

            }
        } catch (Exception exception) {
            Log.e(TAG, "overrideFonts(): failed to set custom font", exception);
        }
    }

    /**
     * The keyboard is hidden through the focused view's window token, so with no focused view
     * nothing happens; because of HIDE_NOT_ALWAYS, a keyboard shown with SHOW_FORCED stays up.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
            return;
        manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Combines a desired size with the parent's constraint. EXACTLY returns the spec size, AT_MOST
     * returns the smaller of the two, and UNSPECIFIED returns size. For example, size 300 under
     * AT_MOST 200 gives 200 with MEASURED_STATE_TOO_SMALL set. The child's state bits, masked, are
     * then ORed into the result.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
        int result = size;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case View.MeasureSpec.AT_MOST:
                if (specSize < size) {
                    result = specSize | View.MEASURED_STATE_TOO_SMALL;
                } else {
                    result = size;
                }
                break;
            case View.MeasureSpec.UNSPECIFIED:
                result = size;
        }
        return result | (childMeasuredState & View.MEASURED_STATE_MASK);
    }

    /**
     * Gives the group and every descendant the same enabled state, recursing into child groups and
     * skipping null children.
     */
    public static void setEnabled(ViewGroup view, boolean enabled) {
        view.setEnabled(enabled);
        for (int n = 0; n < view.getChildCount(); n++) {
            View child  = view.getChildAt(n);
            if (child == null)
                continue;
            child.setEnabled(enabled);
            if (child instanceof ViewGroup)
                setEnabled((ViewGroup) child, enabled);
        }
    }

    /**
     * Returns the SIM's country code, or "" when there is no telephony service or the SIM gives
     * none, so callers never get null.
     */
    public static String getGsmIsoCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String isoCountryCode;
        if (tm == null) {
            Log.w(TAG, "getGsmIsoCountryCode(): no telephony support");
            isoCountryCode = "";
        } else {
            isoCountryCode = tm.getSimCountryIso();
            if (isoCountryCode == null)
                isoCountryCode = "";
        }

        return isoCountryCode;
    }

    public static String getLocaleIsoCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The SIM country is used first; only an empty SIM result falls back to the default locale's
     * country, which may itself be empty.
     */
    public static String getIsoCountryCode(Context context) {
        String isoCountryCode = getGsmIsoCountryCode(context);
        if (isoCountryCode.equals(""))
            isoCountryCode = getLocaleIsoCountryCode();

        return isoCountryCode;
    }
}
