package com.calravel.commons.lang;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

/**
 * Small static helpers over the Java language types.
 */
public class LangUtils {

    public static RuntimeException error(String message) {
        return new IllegalStateException(message);
    }

    public static RuntimeException error(String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }

    /** The string under the key, or null when the object has no such key or it is null. */
    public static String optString(JSONObject json, String key) {
        // isNull covers both a missing key and a JSON null; optString alone would give "" for a
        // missing key. json must not be null, unlike in the overload below.
        return json.isNull(key) ? null : json.optString(key);
    }

    /** The string under the key, or the fallback when the object is null or has no such key. */
    public static String optString(JSONObject json, String key, String fallback) {
        // A JSON null value also gives the fallback.
        return json == null || json.isNull(key) ? fallback : json.optString(key);
    }

    /** Throws IllegalArgumentException with the message when the condition is false. */
    public static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    public static boolean isEmpty(CharSequence s) {
        // Null counts as empty.
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    /** True when both are null or a equals b. */
    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static boolean isNotEmpty(int[] a) {
        return a != null && a.length > 0;
    }

    /** Throws IllegalStateException with the formatted message when the condition is false. */
    public static void assertion(boolean condition, String format, Object... args) {
        // The message is formatted only when the condition fails.
        if (!condition) throw error(String.format(format, args));
    }

    /** The integer that s holds, or null when it holds none. */
    public static Integer parseIntegerQuietly(String s) {
        try {
            // Whitespace around the number is allowed: " 42 " gives 42. "4.2", or a value beyond
            // the int range, gives null.
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value, 0 for null. */
    public static int intValue(Integer i) {
        return i == null ? 0 : i;
    }

    /** The value, false for null. */
    public static boolean booleanValue(Boolean b) {
        return b != null && b;
    }

    /** Compares the values, null as 0. */
    public static int compare(Integer a, Integer b) {
        // Null sorts as 0: compare(null, -1) is 1.
        return Integer.compare(intValue(a), intValue(b));
    }

    /** The list, an empty one for null. */
    public static <T> List<T> listOrEmpty(List<T> list) {
        // The empty list is immutable, so adding to it throws.
        return list == null ? Collections.emptyList() : list;
    }

    /** Sizes in bytes, with a 1024-byte kilobyte. */
    public static class units {
        public static int KB(int n) {
            // Beyond int range the result wraps: KB(2097152) and MB(2048) overflow.
            return n * 1024;
        }

        public static int MB(int n) {
            return KB(n) * 1024;
        }
    }

    /** The value, or the default when it is null. */
    public static <T> T check(T value, T defaultValue) {
        // Example: check(null, 5) is 5. Either value is returned as it is given, not copied.
        return value != null ? value : defaultValue;
    }
}
