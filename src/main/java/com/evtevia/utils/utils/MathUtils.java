package com.evtevia.utils.utils;

public class MathUtils {

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int min(int... values) {
        int result = values[0];
        for (int value : values) {
            result = Math.min(result, value);
        }
        return result;
    }

    /**
     * @return The smallest multiple of step that is not less than value
     */
    public static int alignConstUp(int step, int value) {
        return Math.floorDiv(value + step - 1, step) * step;
    }

    /**
     * Aligns value up to the smallest of the values scaled by a power of 10
     * (e.g. 1, 2, 5, 10, 20, 50, 100, ...). The values are sorted ascending.
     */
    public static int alignToValuesUp(int value, int[] values) {
        return alignToValuesUp(value, values, 10);
    }

    /**
     * Aligns value up to the smallest of the values scaled by a power of 6
     * (e.g. 1, 3, 6, 18, 36, ...: ten minute steps, then hours). The values are sorted ascending.
     */
    public static int alignToValues6Up(int value, int[] values) {
        return alignToValuesUp(value, values, 6);
    }

    private static int alignToValuesUp(int value, int[] values, int base) {
        for (int scale = 1; ; scale *= base) {
            for (int v : values) {
                if (v * scale >= value) {
                    return v * scale;
                }
            }
        }
    }
}
