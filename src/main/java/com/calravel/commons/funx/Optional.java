/*
 * Wraps a value that may be null, with one shared empty instance, chains with flatMap and unwraps
 * with orNull.
 */
package com.calravel.commons.funx;

import com.calravel.commons.func.Function;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

    /**
     * One empty instance serves every type; the unchecked cast in empty() holds because it carries
     * no value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * This is package-private, so other packages create instances through Funx.optional.
     */
    static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public <U> Optional<U> flatMap(Function<? super T, Optional<U>> mapper) {
        // An empty optional skips the mapper; otherwise the mapper's optional is returned
        // unchanged and may itself be empty.
        return value == null ? empty() : mapper.apply(value);
    }

    public T orNull() {
        return value;
    }
}
