package com.calravel.commons.lang;

/**
 * Small static helpers over arrays.
 */
public class Arrays {

    /** The element at index i, or def when the array is null or shorter. */
    public static <T> T getElement(T[] a, int i, T def) {
        // A negative index also gives def.
        return a != null && i >= 0 && i < a.length ? a[i] : def;
    }
}
