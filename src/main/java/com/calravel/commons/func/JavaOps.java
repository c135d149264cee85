/*
 * Helpers bridging java.util.Optional and java.util.stream for the package's Function type.
 */
package com.calravel.commons.func;

import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.util.Map;

public class JavaOps {

    private static <T> Stream<T> opt2stream(Optional<T> opt) {
        return opt.isPresent() ? Stream.of(opt.get()) : Stream.empty();
    }

    /**
     * Wraps tr so each input yields a stream of zero or one element, ready for flatMap; an empty
     * Optional yields an empty stream.
     */
    public static <T, R> Function<T, Stream<R>> opt2stream(Function<T, Optional<R>> tr) {
        return t -> opt2stream(tr.apply(t));
    }

    private static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesIntoMap() {
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
    }
}
