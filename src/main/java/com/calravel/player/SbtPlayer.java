/*
 * Declares the contract of a player. prepare takes a source and a starting item, and playback is
 * then driven by play-when-ready, stepping and seeking. Queries report position, duration,
 * buffering and state, and events go to registered Listener objects. Every Listener method has an
 * empty default, so a listener overrides only the events it needs.
 */
package com.calravel.player;

import android.view.ViewGroup;

import com.calravel.player.stream.icy.IcyReader;

/**
 * A player of an SbtMediaSource: it prepares the source, plays its items one after another and
 * reports its state to its listeners.
 */
public interface SbtPlayer {

    /**
     * A field of an interface is implicitly public static final, so this one ConfigGlobal is
     * created once and shared by every player in the process.
     */
    ConfigGlobal GLOBAL_CONFIG = new ConfigGlobal();

    enum PlaybackState {
        IDLE, PREPARING, READY, ENDED
    }

    interface Listener {
        default void onPlayerStateChanged(PlaybackState state, boolean playWhenReady) {
        }

        default void onError(SbtPlayerException error) {
        }

        default void onItemTransition(SbtMediaSource mediaSource, SbtMediaItem mediaItem, int index) {
        }

        default void onAdEvent(AdEvent adEvent) {
        }
    }

    /**
     * An ad moment: what happened (start, skip or click) and which ad type (pre, mid or post) it
     * concerns.
     */
    class AdEvent {
        public enum EventType {
            START, SKIP, CLICK
        }

        public enum AdType {
            PRE, MID, POST
        }

        public final EventType eventType;
        public final AdType adType;

        public AdEvent(EventType eventType, AdType adType) {
            this.eventType = eventType;
            this.adType = adType;
        }
    }

    int getCurrentItemIndex();

    SbtMediaSource getMediaSource();

    /**
     * The three prepare forms differ only in where playback starts: at a given item, from the
     * first item, or at the item in use now.
     */
    void prepare(SbtMediaSource mediaSource, int seekedItemIndex);

    void prepare(SbtMediaSource mediaSource, boolean resetQueue);

    void prepare(SbtMediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    void stop();

    boolean hasNext();

    boolean hasPrevious();

    void next();

    void previous();

    void seekToItem(int seekedItemIndex);

    void seekTo(long position);

    void addPlayerListener(Listener listener);

    void removePlayerListener(Listener listener);

    void setUseController(boolean useController);

    void setIcyMetaDataListener(IcyReader.OnMetadataListener listener);

    void setVisualOutContainer(ViewGroup playerViewContainer);

    boolean isStarted();

    boolean isPreparing();

    boolean isPlaying();

    boolean isPaused();

    boolean isPlayWhenReady();

    PlaybackState getPlaybackState();

    long getPosition();

    long getDuration();

    int getLoadingPercentage();

    long getBufferDuration();

    long getTimeToLive();
}
