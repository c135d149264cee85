package com.calravel.commons.func;

public interface Function<T, R> {
    R apply(T t);
}
