package com.calravel.pma.feature.messagerecording.data.util;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

/**
 * Something that is switched on and off, such as a recorder or a player.
 */
public abstract class Toggleable {

    /** Whether it is on: now, then each change. */
    public abstract Observable<Boolean> updates();

    /**
     * The state right now, without subscribing to updates().
     */
    public abstract boolean isOn();

    /** Switches it on; the Maybe gives what it made, once it is switched off. */
    public abstract Maybe<?> turnOn();

    /**
     * Completes the Maybe from turnOn() with what it made.
     */
    public abstract void turnOff();
}
