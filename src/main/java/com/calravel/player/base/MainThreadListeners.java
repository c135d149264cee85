/*
 * Acts as a single listener that fans each player event out to the registered listeners. The
 * fan-out is posted to the main looper, so events raised on any thread are delivered there.
 * Listeners live in a CopyOnWriteArrayList, so adding or removing one during a delivery doesn't
 * disturb the loop in progress.
 */
package com.calravel.player.base;

import android.os.Handler;
import android.os.Looper;

import com.calravel.player.SbtMediaItem;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayerException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every event to each listener on the main thread, in the order the events came;
 * cleanQueue drops the events not yet delivered.
 */
class MainThreadListeners implements SbtPlayer.Listener {

    private final List<SbtPlayer.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    void add(SbtPlayer.Listener listener) {
        // A listener already present isn't added twice, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void remove(SbtPlayer.Listener listener) {
        listeners.remove(listener);
    }

    void cleanQueue() {
        // The null token makes the handler remove every pending callback and message of its own.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPlayerStateChanged(SbtPlayer.PlaybackState state, boolean playWhenReady) {
        post(l -> l.onPlayerStateChanged(state, playWhenReady));
    }

    @Override
    public void onError(SbtPlayerException error) {
        post(l -> l.onError(error));
    }

    @Override
    public void onItemTransition(SbtMediaSource mediaSource, SbtMediaItem mediaItem, int index) {
        post(l -> l.onItemTransition(mediaSource, mediaItem, index));
    }

    @Override
    public void onAdEvent(SbtPlayer.AdEvent adEvent) {
        post(l -> l.onAdEvent(adEvent));
    }

    private void post(Event event) {
        // The list is read when the runnable runs, not when the event is posted. A listener added
        // in between still hears the event, and one removed in between doesn't.
        handler.post(() -> {
            for (SbtPlayer.Listener listener : listeners) {
                event.deliver(listener);
            }
        });
    }

    private interface Event {
        void deliver(SbtPlayer.Listener listener);
    }
}
