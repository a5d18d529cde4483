package com.evtevia.utils.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

    public interface Function<T, R> {
        R apply(T t);
    }

    public static <T> List<T> copy(List<T> list) {
        return new ArrayList<>(list);
    }

    /**
     * @return Items of list for which filter returns true
     */
    public static <T> List<T> filter(List<T> list, Function<T, Boolean> filter) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (filter.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * @param type Left empty by callers: the compiler passes an empty array of the item type
     */
    @SafeVarargs
    public static <T> T[] fromList(List<T> list, T... type) {
        return list.toArray(type);
    }

    public static <T> T[] join(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static <T> List<T> toList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
