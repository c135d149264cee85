/*
 * Holds one value on either side, chosen by the left or right factory, with a flag saying which
 * side it is.
 */
package com.calravel.commons.func;

/** One of two values: a left one or a right one. */
public final class Either<L, R> {
    private final L left;
    private final R right;
    /**
     * The side comes from this flag and not from a null check, so right(null) still counts as
     * right, and getLeft on it gives null.
     */
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    public boolean isRight() {
        return isRight;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
