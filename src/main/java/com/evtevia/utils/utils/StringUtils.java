/*
 * String helpers for splitting, joining, repeating and padding text, plus Parcel transfer of
 * string arrays and a comma-space list format. The join overloads follow one rule: null input
 * gives null, empty input gives "", and the delimiter goes only between items.
 */
package com.evtevia.utils.utils;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StringUtils {

    /**
     * Splits on LF or CRLF; String.split drops trailing empty strings, so "a\r\nb\n" gives "a" and
     * "b".
     */
    public static String[] splitLines(String string) {
        return string.split("\\r?\\n");
    }

    /**
     * Cuts the text into chunks of size from the left, with the last one shorter: "abcdefg" with 3
     * gives count 3 and "abc", "def", "g". Empty text still gives count 1 and one empty string,
     * because -1 / size truncates to 0.
     */
    public static String[] lsplit(String text, int size) {
        int length = text.length();
        int count = (length - 1) / size + 1;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = text.substring(i * size, Math.min((i + 1) * size, length));
        }
        return result;
    }

    /**
     * Cuts chunks from the right instead and fills the array backwards, so the short piece comes
     * first: "abcdefg" with 3 gives "a", "bcd", "efg".
     */
    public static String[] rsplit(String text, int size) {
        int length = text.length();
        int count = (length - 1) / size + 1;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[count - i - 1] =
                    text.substring(Math.max(length - (i + 1) * size, 0), length - i * size);
        }
        return result;
    }

    public static String joinIntegers(List<Integer> list, String delimiter) {
        if (list == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            result.append(list.get(i));
            if (i < list.size() - 1) result.append(delimiter);
        }
        return result.toString();
    }

    public static <T> String join(T[] items, String delimiter) {
        return join(items, delimiter, "");
    }

    /**
     * The prefix goes before every item, not once: items a and b with ", " and "#" give "#a, #b".
     */
    public static <T> String join(T[] items, String delimiter, String prefix) {
        if (items == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            result.append(prefix).append(items[i]);
            if (i < items.length - 1) result.append(delimiter);
        }
        return result.toString();
    }

    public static <T> String join(List<T> items, String delimiter) {
        return join(items, delimiter, "");
    }

    public static <T> String join(List<T> items, String delimiter, String prefix) {
        if (items == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            result.append(prefix).append(items.get(i));
            if (i < items.size() - 1) result.append(delimiter);
        }
        return result.toString();
    }

    public static String join(int[] items, String delimiter) {
        if (items == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            result.append(items[i]);
            if (i < items.length - 1) result.append(delimiter);
        }
        return result.toString();
    }

    public static String join(float[] items, String delimiter) {
        if (items == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            result.append(items[i]);
            if (i < items.length - 1) result.append(delimiter);
        }
        return result.toString();
    }

    /**
     * Items appear in the set's own iteration order; the counter is compared with the size to
     * leave out the delimiter after the last item.
     */
    public static String join(Set<String> set, String delimiter) {
        if (set == null) return null;
        StringBuilder result = new StringBuilder();
        int i = 0;
        int length = set.size();
        for (String item: set) {
            result.append(item);
            if (++i < length) result.append(delimiter);
        }

        return result.toString();
    }

    public static String multiply(char pattern, int n) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < n; i++) {
            result.append(pattern);
        }
        return result.toString();
    }

    public static String multiply(String pattern, int n) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < n; i++) {
            result.append(pattern);
        }
        return result.toString();
    }

    /**
     * Pads on the right only; a string already at or past length is returned as it is and never
     * cut.
     */
    public static String padRight(String s, int length, char symbol) {
        return s + multiply(symbol, Math.max(length - s.length(), 0));
    }

    /**
     * Writes the length first, so arrayFromParcel can allocate the array before readStringArray
     * fills it; the two must be used as a pair and in this order.
     */
    public static void arrayToParcel(Parcel out, String[] array) {
        out.writeInt(array.length);
        out.writeStringArray(array);
    }

    public static String[] arrayFromParcel(Parcel in) {
        int length = in.readInt();
        String[] array = new String[length];
        in.readStringArray(array);
        return array;
    }

    public static String formatStringList(List<String> data) {
        return join(data, ", ");
    }

    public static String formatStringList(String[] data) {
        return join(data, ", ");
    }

    /**
     * Reverses formatStringList: it splits on ", " exactly and maps "" to an empty list instead of
     * a list holding one empty string. An item that itself contains ", " comes back as several
     * items.
     */
    public static List<String> parseStringList(String csv) {
        List<String> result;
        if (csv.equals("")) {
            // empty result
            result = new ArrayList<>();
        } else {
            String[] tokens = csv.split(", ");
            result = ArrayUtils.toList(tokens);
        }
        return result;
    }
}
