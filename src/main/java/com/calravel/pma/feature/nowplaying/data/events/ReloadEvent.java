package com.calravel.pma.feature.nowplaying.data.events;

import org.threeten.bp.LocalDateTime;

/**
 * Asks for the now-playing data to be loaded again when it starts.
 */
public class ReloadEvent extends Event<Void, ReloadEvent, ReloadEvent.Builder> {

    /**
     * Made only through Builder.
     */
    private ReloadEvent(Builder builder) {
        super(builder);
    }

    /** A reload that is due at once. */
    public static ReloadEvent empty() {
        // No start is set, which makes the reload due at once.
        return new Builder().build();
    }

    /** A reload due at the given local time. */
    public static ReloadEvent atTime(LocalDateTime time) {
        return new Builder().start(time).build();
    }

    /**
     * A builder holding this event's fields, for making a changed copy.
     */
    @Override
    public Builder buildUpon() {
        return new Builder(this);
    }

    /**
     * The value type is Void: a reload carries no value, only its timing.
     */
    public static class Builder extends Event.Builder<Void, ReloadEvent, Builder> {

        public Builder() {
        }

        public Builder(ReloadEvent event) {
            super(event);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public ReloadEvent build() {
            return new ReloadEvent(this);
        }
    }
}
