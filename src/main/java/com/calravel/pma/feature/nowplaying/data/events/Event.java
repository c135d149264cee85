/*
 * Immutable base for timed events, each holding a start-to-end interval and an optional value. The
 * self-referencing type parameters let the withers and the builder setters return the concrete
 * subclass and builder types. To change one field, a copy is made through buildUpon, that field is
 * altered on the builder, and build is called.
 */
package com.calravel.pma.feature.nowplaying.data.events;

import androidx.annotation.NonNull;

import com.annimon.stream.Optional;
import com.google.common.base.MoreObjects;
import com.calravel.pra.common.DateTimeInterval;

import org.threeten.bp.LocalDateTime;

public abstract class Event<T, E extends Event<T, E, B>, B extends Event.Builder<T, E, B>> {
    private final DateTimeInterval interval;
    private final Optional<T> value;

    protected Event(@NonNull final B builder) {
        interval = builder.interval;
        value = builder.value;
    }

    public LocalDateTime getStartTime() {
        return interval.getStart();
    }

    public LocalDateTime getEndTime() {
        return interval.getEnd();
    }

    public E withEndTime(LocalDateTime newEndTime) {
        // Returns a new event and leaves this one unchanged; the start time and the value are
        // kept.
        return buildUpon().end(newEndTime).build();
    }

    public E withStartTime(LocalDateTime newStartTime) {
        return buildUpon().start(newStartTime).build();
    }

    @NonNull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("interval", interval)
                .add("value", value)
                .toString();
    }

    public abstract B buildUpon();

    public DateTimeInterval getInterval() {
        return interval;
    }

    public Optional<T> getValue() {
        return value;
    }

    public static abstract class Builder<T, E extends Event<T, E, B>, B extends Builder<T, E, B>> {

        DateTimeInterval interval;
        Optional<T> value;

        public Builder() {
            // An unset bound stays at MIN or MAX. ScheduledEventProducer.reloadAfter compares the
            // end against LocalDateTime.MAX to detect an open-ended song.
            this.interval = new DateTimeInterval(LocalDateTime.MIN, LocalDateTime.MAX);
            this.value = Optional.empty();
        }

        public Builder(E event) {
            interval = event.getInterval();
            value = event.getValue();
        }

        public B interval(DateTimeInterval interval) {
            this.interval = interval;
            return self();
        }

        public B start(LocalDateTime start) {
            // Builds a fresh interval that keeps the current end, so calling start and end in
            // either order gives the same interval.
            this.interval = new DateTimeInterval(start, interval.getEnd());
            return self();
        }

        public B end(LocalDateTime end) {
            this.interval = new DateTimeInterval(interval.getStart(), end);
            return self();
        }

        public B value(T value) {
            // A null value is stored as an empty Optional; the Optional overload below stores its
            // argument as given.
            this.value = Optional.ofNullable(value);
            return self();
        }

        public B value(Optional<T> value) {
            this.value = value;
            return self();
        }

        /**
         * Subclasses return their own builder here, so that chained setters keep the subclass's
         * methods available.
         */
        protected abstract B self();

        public abstract E build();
    }
}
