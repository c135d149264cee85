/*
 * Adapts the package's Function and Tuple2 types to java.util.function and java.util.stream;
 * tuplesIntoMap throws IllegalStateException on duplicate keys.
 */
package com.calravel.commons.func;

import java.util.stream.Collector;
import java.util.stream.Collectors;

import java.util.Map;

public class JavaInterops {

    public static <T, R> java.util.function.Function<T, R> toJava(Function<T, R> f) {
        return f::apply;
    }

    public static <K, V> Collector<Tuple2<K, V>, ?, Map<K, V>> tuplesIntoMap() {
        return Collectors.toMap(Tuple2::get1, Tuple2::get2);
    }
}
