/*
 * Declares a single-method callback that takes a value and returns nothing.
 */
package com.calravel.commons.func;

public interface Consumer<T> {
    void accept(T t);
}
