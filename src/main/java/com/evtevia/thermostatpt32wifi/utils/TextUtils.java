/*
 * Builds text that ends in a degree sign, drawn superscript at half size, from either a string or
 * a float.
 */
package com.evtevia.thermostatpt32wifi.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

public class TextUtils {
    private final static String TAG = "com.evtevia.thermostatpt32wifi.utils.TextUtils";

    public static Spannable appendDegreesSymbol(float value) {
        // Uses one decimal in the default locale's number format. For example, 21.46f becomes
        // "21.5".
        return appendDegreesSymbol(String.format("%.1f", value));
    }

    public static Spannable appendDegreesSymbol(String text) {
        final String DEGREES_SYMBOL = "°";
        String correctText = text + DEGREES_SYMBOL;
        Spannable spannable = new SpannableString(correctText);
        // Both spans cover only the appended sign, for example 4 to 5 in "21.5°".
        spannable.setSpan(new SuperscriptSpan(), text.length(), correctText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.5f), text.length(), correctText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
