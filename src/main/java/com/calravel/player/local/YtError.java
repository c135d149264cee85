package com.calravel.player.local;

/**
 * YouTube player errors that callers tell apart, given as SbtPlayerException.details.
 */
public enum YtError {
    /**
     * Callers match on this constant, so renaming it changes what they tell apart.
     */
    VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER
}
