package com.evtevia.utils.utils;

import java.util.Arrays;

public class ByteArrayUtils {

    /**
     * @return Bytes of array from start (inclusive) to end (exclusive)
     */
    public static byte[] cut(byte[] array, int start, int end) {
        return Arrays.copyOfRange(array, start, end);
    }

    /**
     * @return Bytes of array from start (inclusive) to the end of array
     */
    public static byte[] cut(byte[] array, int start) {
        return cut(array, start, array.length);
    }

    /**
     * @return Index of the first occurrence of pattern in array at or after from, -1 if not found
     */
    public static int indexOf(byte[] array, byte[] pattern, int from) {
        for (int i = from; i <= array.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && array[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] join(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * @return Array of n bytes, each equal to pattern
     */
    public static byte[] multiply(byte pattern, int n) {
        byte[] result = new byte[n];
        Arrays.fill(result, pattern);
        return result;
    }

    /**
     * @return Byte with reversed bit order (bit 0 becomes bit 7)
     */
    public static byte reverse(byte value) {
        return (byte) (Integer.reverse(value) >>> 24);
    }

    /**
     * @return Hexadecimal bytes separated by spaces, e.g. "05 0E 00"
     */
    public static String toString(byte[] array) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) result.append(' ');
            result.append(String.format("%02X", array[i] & 0xFF));
        }
        return result.toString();
    }
}
