/*
 * Models a task's state as one of four values: idle, running with an optional progress update,
 * success with data, or failure with an error. Only the nested classes can extend the base class,
 * since its constructor is private. Each of the four subclasses answers exactly one is-check with
 * true and throws IllegalStateException from the accessors for data it does not hold. The static
 * factories build these values, and the map and do-methods let callers react to or transform a
 * state without testing its type first.
 */
package com.calravel.pma.feature.messagerecording.data.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * U is the progress update type, T the result data type and E the error type.
 */
public abstract class Computation<U, T, E> {

    private Computation() {
    }

    public static <U, T, E> Computation<U, T, E> idle() {
        return new Idle<>();
    }

    public static <U, T, E> Computation<U, T, E> running(U update) {
        return new Running<>(update);
    }

    public static <U, T, E> Computation<U, T, E> success(T data) {
        return new Success<>(data);
    }

    public static <U, T, E> Computation<U, T, E> failure(E error) {
        return new Failure<>(error);
    }

    /**
     * For computations that report no progress value; the update is null.
     */
    public static <T, E> Computation<Void, T, E> running() {
        return new Running<>(null);
    }

    /**
     * For results that carry no value; getData returns null.
     */
    public static <U, E> Computation<U, Void, E> success() {
        return new Success<>(null);
    }

    /**
     * Completed means success or failure, so idle and running are both not completed.
     */
    public boolean isCompleted() {
        return isSuccess() || isFailed();
    }

    public boolean isNotRunning() {
        return !isRunning();
    }

    /**
     * Only the data is transformed: idle, running and failed states are rebuilt with the same update
     * or error, and `mapping` is not called for them.
     */
    public <R> Computation<U, R, E> map(Function<? super T, ? extends R> mapping) {
        // Example: running with update 5 mapped by String::valueOf gives a new running with update
        // 5 and only the data type changed, while success(3) gives success("3").
        return isIdle() ? idle() : isRunning() ?
                running(getUpdate()) :
                (isFailed() ?
                        failure(getError()) :
                        success(mapping.apply(getData()))
                );
    }

    public Computation<U, T, E> doForRunning(Consumer<Boolean> block) {
        // Unlike the doIf methods, the block runs in every state and is given whether this
        // computation is running.
        block.accept(isRunning());
        return this;
    }

    public Computation<U, T, E> doIfRunning(Consumer<? super U> block) {
        // Each doIf method returns this so calls can be chained, and each block runs only when its
        // state matches.
        if (this.isRunning()) block.accept(this.getUpdate());
        return this;
    }

    public Computation<U, T, E> doIfRunning(Runnable block) {
        if (this.isRunning()) block.run();
        return this;
    }

    public Computation<U, T, E> doIfSuccess(Consumer<? super T> block) {
        if (this.isSuccess()) block.accept(this.getData());
        return this;
    }

    public Computation<U, T, E> doIfFailure(Consumer<? super E> block) {
        if (this.isFailed()) block.accept(this.getError());
        return this;
    }

    public Computation<U, T, E> doIfCompleted(Runnable block) {
        if (this.isCompleted()) block.run();
        return this;
    }

    /**
     * Each accessor is valid only in its own state; the other states throw IllegalStateException.
     */
    public abstract U getUpdate();
    public abstract T getData();
    public abstract E getError();
    public abstract boolean isSuccess();
    public abstract boolean isFailed();
    public abstract boolean isRunning();
    public abstract boolean isIdle();

    private static final class Success<U, T, E> extends Computation<U, T, E> {
        private final T data;
        Success(T data) {
            this.data = data;
        }

        @Override
        public U getUpdate() {
            throw error("No update");
        }

        @Override
        public T getData() {
            // May be null when built by the no-argument success().
            return data;
        }

        @Override
        public E getError() {
            throw error("No error");
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isIdle() {
            return false;
        }

        @Override
        public String toString() {
            return "Success(" + data + ")";
        }
    }

    private static final class Failure<U, T, E> extends Computation<U, T, E> {
        /**
         * Holds whatever error value the caller gave, which is not required to be a Throwable.
         */
        private final E err;
        Failure(E err) {
            this.err = err;
        }

        @Override
        public U getUpdate() {
            throw error("No update");
        }

        @Override
        public T getData() {
            // Reading data from a failure throws, so callers should check isSuccess or isFailed
            // first.
            throw error("error");
        }

        @Override
        public E getError() {
            return err;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public boolean isFailed() {
            return true;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isIdle() {
            return false;
        }

        @Override
        public String toString() {
            return "Failure(" + err + ")";
        }
    }

    private static final class Idle<U, T, E> extends Computation<U, T, E> {
        @Override
        public U getUpdate() {
            throw error("No updates");
        }

        @Override
        public T getData() {
            throw error("No data yet");
        }

        @Override
        public E getError() {
            throw error("No error");
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isIdle() {
            return true;
        }

        @Override
        public String toString() {
            // Unlike the other states, prints no content, since idle holds none.
            return "Empty";
        }
    }

    private static final class Running<U, T, E> extends Computation<U, T, E> {
        private final U update;

        Running(U update) {
            this.update = update;
        }

        @Override
        public T getData() {
            throw error("No data yet");
        }

        @Override
        public E getError() {
            throw error("No error");
        }

        @Override
        public U getUpdate() {
            // Null when built by the no-argument running().
            return update;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public boolean isIdle() {
            return false;
        }

        @Override
        public String toString() {
            return "Running(" + update + ")";
        }
    }

    /**
     * Shared by every state to build the exception its invalid accessors throw.
     */
    static IllegalStateException error(String message) {
        return new IllegalStateException(message);
    }
}
