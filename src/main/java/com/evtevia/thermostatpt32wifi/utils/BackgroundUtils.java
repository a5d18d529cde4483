/*
 * Maps a value from 0 to 1 onto a blue-to-red colour scale and builds a two-colour gradient from
 * it. getGradientColors gets a base colour from getBaseColor, which blends the two neighbouring
 * stops of COLOR_TABLE. It then mixes that base toward a fixed grey with mixTwoColors. Every
 * method is static and shares only the table.
 */
package com.evtevia.thermostatpt32wifi.utils;

import android.graphics.Color;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackgroundUtils {
    private final static String TAG = "com.evtevia.thermostatpt32wifi.utils.BackgroundUtils";

    /**
     * The stops must stay in ascending order for the scan in getBaseColor. Position 0.5 appears
     * twice, so blending happens only inside the blue half below 0.5 or the red half above it, and
     * the colour jumps at 0.5.
     */
    private final static List<Pair<Float,Integer>> COLOR_TABLE = new ArrayList<>(Arrays.asList(
            new Pair<>(0.0f, Color.parseColor("#0500be")),
            new Pair<>(0.1f, Color.parseColor("#1510cc")),
            new Pair<>(0.2f, Color.parseColor("#2723d9")),
            new Pair<>(0.3f, Color.parseColor("#3c37e6")),
            new Pair<>(0.4f, Color.parseColor("#524ef2")),
            new Pair<>(0.5f, Color.parseColor("#6a66ff")),
            new Pair<>(0.5f, Color.parseColor("#f7575a")),
            new Pair<>(0.6f, Color.parseColor("#f04347")),
            new Pair<>(0.7f, Color.parseColor("#e83135")),
            new Pair<>(0.8f, Color.parseColor("#e01f24")),
            new Pair<>(0.9f, Color.parseColor("#d90f14")),
            new Pair<>(1.0f, Color.parseColor("#d20005"))
    ));

    public static int[] getGradientColors(float coldness) {
        int[] gradientColors;

        // Out-of-range input gets a plain blue-red pair and never reaches getBaseColor.
        if(coldness < 0.0f || coldness > 1.0f) {
            gradientColors = new int[]{Color.BLUE, Color.RED};
        } else {
            int bgColor = getBaseColor(coldness);
            int borderColor = Color.parseColor("#707070");
            // additive is 1 at 0.5 and falls linearly to 0 at either end. For example, coldness
            // 0.25 gives 0.5, so the base colour gets weights 0.75 and 0.55 against the grey.
            float additive = (0.5f - Math.abs(coldness - 0.5f)) / 0.5f;
            gradientColors = new int[]{mixTwoColors(bgColor, borderColor, 0.6f + 0.3f*additive),
                mixTwoColors(bgColor, borderColor, 0.4f + 0.3f*additive)};
        }

        return gradientColors;
    }

    public static int getBaseColor(float value) {
        int i = 1;
        Pair<Float,Integer> leftColor = COLOR_TABLE.get(0), rightColor = COLOR_TABLE.get(1);

        // Stops at the first stop at or past value. A value of 0 stops at once with ratio 0 and
        // returns the first colour. getGradientColors only passes values from 0 to 1.
        while(rightColor.first < value) {
            leftColor = rightColor;
            rightColor = COLOR_TABLE.get(++i);
        }

        // For example, 0.25 lies between 0.2 and 0.3 and gives ratio 0.5. For 0.55 the loop passes
        // both 0.5 stops, so left and right never share a position and the divisor is nonzero.
        float ratio = (value - leftColor.first) / (rightColor.first - leftColor.first);

        // The right colour gets weight ratio and the left colour gets 1 - ratio.
        return mixTwoColors(rightColor.second, leftColor.second, ratio);
    }

    public static int mixTwoColors(int color1, int color2, float amount) {
        final byte ALPHA_CHANNEL = 24;
        final byte RED_CHANNEL = 16;
        final byte GREEN_CHANNEL = 8;
        final byte BLUE_CHANNEL = 0;

        // amount weighs color1 and the rest weighs color2. The int cast truncates, so channels 200
        // and 100 with amount 0.25 give 50 + 75 = 125.
        final float inverseAmount = 1.0f - amount;

        // The & 0xff after the shift drops the sign bits that >> copies in when alpha is 128 or
        // more.
        int a = ((int) (((float) (color1 >> ALPHA_CHANNEL & 0xff)) * amount +
                ((float) (color2 >> ALPHA_CHANNEL & 0xff)) * inverseAmount)) & 0xff;
        int r = ((int) (((float) (color1 >> RED_CHANNEL & 0xff)) * amount +
                ((float) (color2 >> RED_CHANNEL & 0xff)) * inverseAmount)) & 0xff;
        int g = ((int) (((float) (color1 >> GREEN_CHANNEL & 0xff)) * amount +
                ((float) (color2 >> GREEN_CHANNEL & 0xff)) * inverseAmount)) & 0xff;
        int b = ((int) (((float) (color1 & 0xff)) * amount + ((float) (color2 & 0xff)) * inverseAmount)) & 0xff;

        return a << ALPHA_CHANNEL | r << RED_CHANNEL | g << GREEN_CHANNEL | b << BLUE_CHANNEL;
    }
}
