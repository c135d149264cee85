package com.calravel.pma.feature.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import com.calravel.App
import com.calravel.R
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

/**
 * The playback notification: what plays (title, description, artwork) and whether it plays, with
 * the media session's controls; it is the one ForegroundService keeps up while audio plays. An
 * update with null keeps that part as it was, so update(null, null, null, null) shows the last
 * state again.
 */
class NotificationHelper {

    private var title: String? = null
    private var description: String? = null
    private var imageUrl: String? = null
    private var isPlaying = false
    private var artwork: Bitmap? = null

    fun update(title: String?, description: String?, imageUrl: String?, isPlaying: Boolean?) {
        title?.let { this.title = it }
        description?.let { this.description = it }
        isPlaying?.let { this.isPlaying = it }
        if (imageUrl != null && imageUrl != this.imageUrl) {
            this.imageUrl = imageUrl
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
        val app = App.ctx() ?: return
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                app.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(app, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(app)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val style = Notification.MediaStyle()
        app.mediaSessionHelper?.let { style.setMediaSession(it.sessionToken) }
        builder.setSmallIcon(if (isPlaying) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(title)
            .setContentText(description)
            .setLargeIcon(artwork)
            .setOngoing(isPlaying)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(style)
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(app, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    private companion object {
        // ForegroundService's channel and notification: an update changes what the service shows.
        const val CHANNEL_ID = "playback"
        const val NOTIFICATION_ID = 1
    }
}
