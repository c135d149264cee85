/*
 * Plays one audio file per turnOn through MediaPlayer and publishes on/off as a Boolean stream,
 * whose latest value also answers isOn. The player field and the states subject are the shared
 * state. turnOn creates and starts the player. Completion, turnOff or a prepare failure each
 * release it, set the field back to null and push false.
 */
package com.calravel.pma.feature.messagerecording.data;

import android.media.MediaPlayer;
import android.util.Log;

import com.calravel.pma.feature.messagerecording.data.util.Toggleable;
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;

/**
 * Plays back a recorded file using {@link MediaPlayer}. Also, reports playback errors.
 */
public class Player extends Toggleable {
    private static final String TAG = "Player";
    private final File file;
    private MediaPlayer player;
    private final BehaviorSubject<Boolean> states = BehaviorSubject.createDefault(false);
    private final VoiceRecorder.Callback callback;

    public Player(File file, VoiceRecorder.Callback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public boolean isOn() {
        return states.getValue() != null && Boolean.TRUE.equals(states.getValue());
    }

    @Override
    public Maybe<?> turnOn() {
        // A non-null player means playback is in progress, so a second call neither restarts it
        // nor reports anything.
        if (player != null) return Maybe.empty();
        states.onNext(true);
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getPath());
            player.setOnCompletionListener(mediaPlayer -> {
                // turnOff may already have released and cleared the player before the completion
                // is delivered.
                if (this.player == null) {
                    return;
                }
                states.onNext(false);
                this.player.release();
                this.player = null;
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                callback.onPlaybackError();
                states.onNext(false);
                // Returning false makes MediaPlayer then call the completion listener, which
                // releases the player and clears the field.
                return false;
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            states.onNext(false);
            Log.e(TAG, "prepare() failed");
            callback.onPlaybackError();
            // Released, so that a later call plays again.
            player.release();
            player = null;
        }
        return Maybe.empty();
    }

    @Override
    public void turnOff() {
        if (player == null) return;
        states.onNext(false);
        player.release();
        player = null;
    }

    @Override
    public Observable<Boolean> updates() {
        return states;
    }
}
