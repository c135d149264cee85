package com.calravel.commons.android.view;

/** A view that shows a value given to it. */
public interface UpdatableWith<T> {
    void updateWith(T value);
}
