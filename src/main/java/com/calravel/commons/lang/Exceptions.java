package com.calravel.commons.lang;

/**
 * Helpers over exceptions and their causes.
 */
public class Exceptions {

    /** The first throwable of the given type in the cause chain of e (e itself included), or null. */
    public static <T extends Throwable> T findCause(Throwable e, Class<T> type) {
        // A throwable that is its own cause ends the walk, instead of looping on it.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (type.isInstance(t)) return type.cast(t);
        }
        return null;
    }
}
