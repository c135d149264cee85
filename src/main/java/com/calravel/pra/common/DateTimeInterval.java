/*
 * Pairs a start and an end local date-time without a zone. Neither is checked for null or for
 * order, so the start may lie after the end. toString prints the pair in brackets.
 */
package com.calravel.pra.common;

import androidx.annotation.NonNull;

import org.threeten.bp.LocalDateTime;

/**
 * Immutable span of local date-time from start to end.
 */
public class DateTimeInterval {
    private final LocalDateTime start;
    private final LocalDateTime end;

    public DateTimeInterval(LocalDateTime start, LocalDateTime end) {
        this.start = start;
        this.end = end;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
