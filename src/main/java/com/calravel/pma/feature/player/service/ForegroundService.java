package com.calravel.pma.feature.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.calravel.App;
import com.calravel.messaging.GoogleServices;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayerException;
import com.calravel.pma.feature.player.Player;

/**
 * Keeps the app's process alive: started with the app, and moved to the foreground (with the
 * playback notification) while audio plays; out of the foreground while paused, and stopped when
 * playback stops or fails. It also takes the notification's Play and Pause controls.
 */
public class ForegroundService extends Service {

    private static final String ACTION_FOREGROUND = App.keys.action("FOREGROUND");
    public static final String ACTION_PLAY = App.keys.action("PLAY");
    public static final String ACTION_PAUSE = App.keys.action("PAUSE");
    /**
     * startForeground needs a non-zero id. Reusing the same id replaces the notification instead
     * of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Player.Callback follow = new Player.Callback() {
        @Override
        public void onPlayerStateChanged(SbtPlayer.PlaybackState state, boolean playWhenReady) {
            // The player as it is by now: its events come late.
            Player player = App.getAudioService();
            if (player.isPlaying()) {
                // Playing on after a pause: from the background Android may refuse it (after a
                // call, say), which is reported and ignored, as PlayerImpl does, so playback goes on.
                try {
                    startForeground();
                } catch (IllegalStateException e) {
                    GoogleServices.reportCrash(e);
                }
            } else if (player.isPaused()) {
                // DETACH leaves the notification shown while paused, but the service is no longer
                // in the foreground.
                ServiceCompat.stopForeground(ForegroundService.this, ServiceCompat.STOP_FOREGROUND_DETACH);
            } else if (!player.isStarted()) {
                // Neither playing, paused nor started: playback is over, so the service ends.
                stopSelf();
            }
        }

        @Override
        public void onError(SbtPlayerException error) {
            stopSelf();
        }
    };

    /** Moves the service to the foreground, starting it first when it isn't running. */
    public static void startForeground(Context context) {
        // Android requires a service started this way to call startForeground soon after, or the
        // app is stopped. The FOREGROUND action does that in onStartCommand.
        ContextCompat.startForegroundService(context,
                new Intent(context, ForegroundService.class).setAction(ACTION_FOREGROUND));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Follows the player from onCreate until onDestroy, once per service instance.
        App.getAudioService().addCallback(follow);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action only keeps the service running.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_FOREGROUND.equals(action)) {
            startForeground();
        } else if (ACTION_PLAY.equals(action)) {
            App.getAudioService().resume();
        } else if (ACTION_PAUSE.equals(action)) {
            App.getAudioService().pause();
        }
        // A service killed by the system is not restarted; it starts again with the app or with
        // playback.
        return START_NOT_STICKY;
    }

    private void startForeground() {
        startForeground(NOTIFICATION_ID, App.ctx().notification().build());
    }

    @Override
    public void onDestroy() {
        App.getAudioService().removeCallback(follow);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
