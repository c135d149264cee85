/*
 * Declares a one-argument function, with identity giving back its argument unchanged.
 */
package com.calravel.commons.func;

public interface Function<T, R> {
    R apply(T t);

    static <T> Function<T, T> identity() {
        return t -> t;
    }
}
