package com.calravel.pma.feature.nowplaying.data.events;

import com.calravel.pma.feature.nowplaying.data.SongInfo;

/**
 * A song on the air over its interval; an event with no value means that no song is playing.
 */
public class SongEvent extends Event<SongInfo, SongEvent, SongEvent.Builder> {

    /**
     * Made only through Builder.
     */
    private SongEvent(Builder builder) {
        super(builder);
    }

    /**
     * A builder holding this event's fields, for making a changed copy.
     */
    @Override
    public Builder buildUpon() {
        return new Builder(this);
    }

    public static class Builder extends Event.Builder<SongInfo, SongEvent, Builder> {

        /**
         * Without a value, the built event means "no song".
         */
        public Builder() {
        }

        public Builder(SongEvent event) {
            super(event);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SongEvent build() {
            return new SongEvent(this);
        }
    }
}
