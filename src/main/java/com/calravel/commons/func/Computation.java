/*
 * Models an asynchronous task as one of four immutable states: idle, running with an optional
 * progress update, success with data, or failure with an error. The private constructor means only
 * the nested classes can subclass it, so every instance is exactly one of Idle, Running, Success
 * or Failure, and exactly one of isIdle, isRunning, isSuccess and isFailed returns true. Each
 * state's accessors for the other states throw the result of error(...), so callers check the
 * state, or use map and the doIf* chain, before reading a value.
 */
package com.calravel.commons.func;

import com.annimon.stream.function.BooleanConsumer;

import static com.calravel.commons.lang.LangUtils.error;

public abstract class Computation<U, T, E> {
    private Computation() {}

    public abstract T getData();
    public abstract E getError();
    public abstract U getUpdate();

    public abstract boolean isFailed();

    public abstract boolean isIdle();

    public abstract boolean isRunning();

    public abstract boolean isSuccess();

    /**
     * True for Success and Failure; a null error still counts as a failure.
     */
    public boolean isCompleted() {
        return isSuccess() || isFailed();
    }

    public boolean isNotRunning() {
        return !isRunning();
    }

    public static <U, T, E> Computation<U, T, E> idle() {
        return new Idle<>();
    }

    public static <U, T, E> Computation<U, T, E> running(U update) {
        return new Running<>(update);
    }

    /**
     * For tasks without progress updates: U becomes Void and getUpdate returns null.
     */
    public static <T, E> Computation<Void, T, E> running() {
        return new Running<>(null);
    }

    /**
     * Success for tasks without a result: getData returns null.
     */
    public static <U, E> Computation<U, Void, E> success() {
        return new Success<>(null);
    }

    public static <U, T, E> Computation<U, T, E> success(T data) {
        return new Success<>(data);
    }

    public static <U, T, E> Computation<U, T, E> failure(E err) {
        return new Failure<>(err);
    }

    /**
     * Idle stays Idle, Running and Failure keep their update or error; only Success is transformed.
     */
    public <R> Computation<U, R, E> map(Function<? super T, ? extends R> transform) {
        // Each branch builds a new object because the data type changes from T to R; transform
        // runs at most once and only for Success, e.g. success(2).map(x -> x * 10) gives
        // Success(20) while running(5) stays Running(5).
        return isIdle() ? new Idle<>()
                : isRunning() ? new Running<>(getUpdate())
                : isFailed() ? new Failure<>(getError())
                : new Success<>(transform.apply(getData()));
    }

    /**
     * Unlike the doIf* methods, the consumer always runs, with true or false, e.g. to toggle a
     * progress indicator.
     */
    public Computation<U, T, E> doForRunning(BooleanConsumer consumer) {
        consumer.accept(isRunning());
        return this;
    }

    // region isRunning().do* functions
    public Computation<U, T, E> doIfRunning(Consumer<? super U> consumer) {
        // Chaining doIfRunning, doIfSuccess and doIfFailure runs at most one of them, and none for
        // Idle.
        if (isRunning()) {
            consumer.accept(getUpdate());
        }

        return this;
    }

    public Computation<U, T, E> doIfRunning(Runnable r) {
        if (isRunning()) {
            r.run();
        }

        return this;
    }
    // endregion

    // region isSuccess().do* functions
    public Computation<U, T, E> doIfSuccess(Consumer<? super T> consumer) {
        if (isSuccess()) {
            consumer.accept(getData());
        }

        return this;
    }
    // endregion

    // region isFailure().do* functions
    public Computation<U, T, E> doIfFailure(Consumer<? super E> consumer) {
        if (isFailed()) {
            consumer.accept(getError());
        }
        return this;
    }
    // endregion

    public Computation<U, T, E> doIfCompleted(Runnable r) {
        // Runs for both success and failure, e.g. to hide a spinner whatever the outcome.
        if (isCompleted()) {
            r.run();
        }
        return this;
    }

    /**
     * Holds no state; idle() builds a new one on each call.
     */
    private static final class Idle<U, T, E> extends Computation<U, T, E> {
        //region overrides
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
        public boolean isFailed() {
            return false;
        }
    
        @Override
        public boolean isIdle() {
            return true;
        }
    
        @Override
        public boolean isRunning() {
            return false;
        }
    
        @Override
        public boolean isSuccess() {
            return false;
        }
    
        @Override
        public String toString() {
            // Printed as "Empty", not "Idle".
            return "Empty";
        }
        //endregion
    }

    /**
     * @noinspection ClassCanBeRecord
     */
    private static final class Failure<U, T, E> extends Computation<U, T, E> {
        /**
         * May be null; failure(null) is still a failure.
         */
        private final E err;
    
        @Override
        public U getUpdate() {
            throw error("No update");
        }

        @Override
        public T getData() {
            // Reading data from a failure throws rather than returning null.
            throw error("error");
        }

        @Override
        public String toString() {
            return "Failure(" + err + ")";
        }

        //region generated
        Failure(E err) {
            this.err = err;
        }

        @Override
        public E getError() {
            return err;
        }

        @Override
        public boolean isFailed() {
            return true;
        }

        @Override
        public boolean isIdle() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }
        //endregion
    }

    /**
     * @noinspection ClassCanBeRecord
     */
    private static final class Success<U, T, E> extends Computation<U, T, E> {
        /**
         * May be null, as with success() for tasks without a result.
         */
        private final T data;

        @Override
        public U getUpdate() {
            throw error("No update");
        }
    
        //region generated
        Success(T data) {
            this.data = data;
        }
        
        @Override
        public T getData() {
            return data;
        }

        @Override
        public E getError() {
            throw error("No error");
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public boolean isIdle() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public String toString() {
            return "Success(" + data + ")";
        }
        //endregion
    }

    /**
     * @noinspection ClassCanBeRecord
     */
    private static final class Running<U, T, E> extends Computation<U, T, E> {
        /**
         * Null for running(), the Void variant.
         */
        private final U update;

        //region generated
        Running(U update) {
            this.update = update;
        }

        @Override
        public U getUpdate() {
            return update;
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
        public boolean isFailed() {
            return false;
        }

        @Override
        public boolean isIdle() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public String toString() {
            return "Running(" + update + ")";
        }
        //endregion
    }


}
