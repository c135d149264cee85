package com.calravel.commons.func.trycatch;

import java.util.concurrent.Callable;

/**
 * The outcome of a computation that may throw: its value, or the exception it threw.
 */
public final class Try<T> {

    /** A piece of work with no result that may throw. */
    public interface CheckedRunnable {
        void run() throws Exception;
    }

    private final T value;
    private final Throwable exception;

    private Try(T value, Throwable exception) {
        this.value = value;
        this.exception = exception;
    }

    public static <T> Try<T> success(T value) {
        return new Try<>(value, null);
    }

    /**
     * failure(null) makes a success, since only a non-null exception marks a failure.
     */
    public static <T> Try<T> failure(Throwable exception) {
        return new Try<>(null, exception);
    }

    /** Runs the callable, keeping what it returns or throws. */
    public static <T> Try<T> of(Callable<T> callable) {
        try {
            return success(callable.call());
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Runs the work, keeping whether it threw. */
    public static Try<Void> run(CheckedRunnable runnable) {
        try {
            runnable.run();
            return success(null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public boolean isSuccess() {
        // success(null) is a success holding a null value.
        return exception == null;
    }

    public boolean isFailure() {
        return exception != null;
    }

    /** The value; throws the kept exception, wrapped when checked, for a failure. */
    public T get() {
        if (exception instanceof RuntimeException) throw (RuntimeException) exception;
        // Example: a failure holding an IOException throws IllegalStateException with the
        // IOException as cause.
        if (exception != null) throw new IllegalStateException(exception);
        return value;
    }

    public Throwable getException() {
        return exception;
    }
}
