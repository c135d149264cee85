package com.calravel.commons.funx;

import com.calravel.commons.func.Function;

/**
 * Small functional helpers: a type match that yields a value for the first case the subject is an
 * instance of, and an optional.
 */
public final class Funx {

    private Funx() {
    }

    /**
     * Cases are tried in the order of the yield calls, so narrower types go first.
     */
    public static <R> Matcher<R> match(Object subject) {
        return new Matcher<>(subject);
    }

    public static <T> Optional<T> optional(T value) {
        // Null gives the shared empty Optional.
        return Optional.ofNullable(value);
    }

    public static final class Matcher<R> {
        private final Object subject;
        private boolean matched;
        private R result;

        Matcher(Object subject) {
            this.subject = subject;
        }

        public <X> Case<X, R> is(Class<X> type) {
            return new Case<>(this, type);
        }

        /** The value of the first case that matched; empty when none did or it yielded null. */
        public java.util.Optional<R> toJavaOptional() {
            return java.util.Optional.ofNullable(result);
        }
    }

    public static final class Case<X, R> {
        private final Matcher<R> matcher;
        private final Class<X> type;

        Case(Matcher<R> matcher, Class<X> type) {
            this.matcher = matcher;
            this.type = type;
        }

        public Matcher<R> yield(Function<? super X, ? extends R> function) {
            // Later cases are skipped once one has matched, even when it yielded null. A null
            // subject matches no case.
            if (!matcher.matched && type.isInstance(matcher.subject)) {
                matcher.matched = true;
                matcher.result = function.apply(type.cast(matcher.subject));
            }
            return matcher;
        }
    }
}
