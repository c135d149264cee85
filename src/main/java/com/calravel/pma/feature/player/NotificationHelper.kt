package com.calravel.pma.feature.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import com.calravel.App
import com.calravel.R
import com.calravel.player.SbtPlayer
import com.calravel.player.SbtPlayerException
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.updateNotification
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.pma.feature.player.service.ForegroundService
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

/**
 * The playback notification: what plays (title, description, artwork) and whether it plays, with
 * a Play or Pause control and the media session's controls; it is the one ForegroundService keeps
 * up while audio plays. It follows the player: paused, it can be swiped away; stopped or failed,
 * it goes. An update with null keeps that part as it was, so update(null, null, null, null) shows
 * the last state again.
 */
class NotificationHelper {

    private var title: String? = null
    private var description: String? = null
    private var imageUrl: String? = null
    private var isPlaying = false
    private var artwork: Bitmap? = null

    init {
        // Player events drive the notification: a state change re-reads the player through follow,
        // and any error takes the notification down.
        App.getAudioService().addCallback(object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) =
                follow(App.getAudioService())

            override fun onError(error: SbtPlayerException) = cancel()
        })
    }

    /**
     * Follows the player as it is by now, as its events come late: a song the feed reported while
     * the live player prepared is shown once it plays.
     */
    private fun follow(player: Player) {
        val station = player.station
        when {
            // The order matters: a stopped player is cancelled before the paused check. A started
            // player that is neither paused nor playing leaves the notification as it is.
            !player.isStarted -> cancel()
            player.isPaused -> update(null, null, null, false)
            player.isPlaying -> {
                // The song is refreshed only for a live station with songs in its playlist;
                // otherwise the title stays as last set.
                if (player.isLiveMode && station != null && PlaylistDatasource.getPlaylist(station.id).isNotEmpty()) {
                    updateNotification(station.id, NowPlayingService.getMostRecentSongOrNull(station))
                }
                // The null fields keep the shown title, description and artwork, so only the play
                // state changes.
                update(null, null, null, true)
            }
        }
    }

    fun update(title: String?, description: String?, imageUrl: String?, isPlaying: Boolean?) {
        title?.let { this.title = it }
        description?.let { this.description = it }
        isPlaying?.let { this.isPlaying = it }
        // Artwork is reloaded only when the url changes; an empty url clears the artwork without
        // loading anything.
        if (imageUrl != null && imageUrl != this.imageUrl) {
            this.imageUrl = imageUrl
            // The old picture is dropped at once, so it never shows next to the new title while
            // the new image loads.
            artwork = null
            if (imageUrl.isNotEmpty()) loadArtwork(imageUrl)
        }
        show()
    }

    private fun loadArtwork(url: String) {
        ImageLoader.getInstance().loadImage(url, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                // A later update may have asked for another image meanwhile.
                if (url == imageUrl && loadedImage != null) {
                    artwork = loadedImage
                    show()
                }
            }
        })
    }

    private fun show() {
        // With no app context the update isn't posted, but the fields are kept for the next show.
        val app = App.ctx() ?: return
        manager(app).notify(NOTIFICATION_ID, build())
    }

    private fun cancel() = manager(App.ctx()).cancel(NOTIFICATION_ID)

    private fun manager(app: Context) = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The notification as it shows now: ForegroundService goes foreground with it. */
    fun build(): Notification {
        val app = App.ctx()
        // Channels exist from Android O on; creating a channel that already exists keeps the
        // user's settings for it.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(app).createNotificationChannel(NotificationChannel(CHANNEL_ID,
                app.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(app, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(app)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Action 0 is the single Play or Pause action added below, so it shows in the compact
        // view.
        val style = Notification.MediaStyle().setShowActionsInCompactView(0)
        app.mediaSessionHelper?.let { style.setMediaSession(it.sessionToken) }
        // The button asks ForegroundService for the opposite of the current state.
        val control = Intent(app, ForegroundService::class.java)
            .setAction(if (isPlaying) ForegroundService.ACTION_PAUSE else ForegroundService.ACTION_PLAY)
        // Ongoing only while playing, so a paused notification can be swiped away.
        // VISIBILITY_PUBLIC shows it in full on the lock screen.
        @Suppress("DEPRECATION")
        builder.setSmallIcon(if (isPlaying) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(title)
            .setContentText(description)
            .setLargeIcon(artwork)
            .setOngoing(isPlaying)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(style)
            .addAction(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                app.getString(if (isPlaying) R.string.playback_pause else R.string.playback_play),
                PendingIntent.getService(app, 0, control, PendingIntent.FLAG_IMMUTABLE))
        // Without a launch intent, tapping the notification does nothing.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(app, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.build()
    }

    private companion object {
        // ForegroundService's channel and notification: an update changes what the service shows.
        const val CHANNEL_ID = "playback"
        /**
         * Every notify and cancel uses this one id, so the notification is replaced in place
         * rather than stacked.
         */
        const val NOTIFICATION_ID = 1
    }
}
