package com.calravel.pma.feature.main.interactor;

import androidx.annotation.Nullable;

import com.calravel.rbm.data.SegmentShortInfo;

import java.time.ZonedDateTime;

/**
 * Where a segment stands against its airing window now.
 */
public enum AiringState {
    EXPIRED, ENABLED, FUTURE;

    /** EXPIRED after its end, FUTURE before its start, ENABLED between; null for a segment with no window. */
    @Nullable
    public static AiringState airingState(SegmentShortInfo info) {
        ZonedDateTime start = info.getStartDate();
        ZonedDateTime end = info.getEndDate();
        if (start == null && end == null) return null;
        ZonedDateTime now = ZonedDateTime.now();
        // The end is exclusive: at exactly the end time the segment is already EXPIRED.
        if (end != null && !now.isBefore(end)) return EXPIRED;
        // A missing bound is left open, so a start alone or an end alone still yields a state.
        if (start != null && now.isBefore(start)) return FUTURE;
        return ENABLED;
    }
}
