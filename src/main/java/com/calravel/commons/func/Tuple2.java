/*
 * Pairs two values fixed at construction and read with get1 and get2; nothing stops either from
 * being null.
 */
package com.calravel.commons.func;

/**
 * Immutable pair of two values.
 */
public class Tuple2<A, B> {
    private final A first;
    private final B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A get1() {
        return first;
    }

    public B get2() {
        return second;
    }
}
