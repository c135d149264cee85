package com.calravel.pma.feature.player.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.calravel.R
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.commons.extension.android.content.start
import com.calravel.pma.common.fullscreen.view.FullscreenController
import com.calravel.pma.feature.player.Player
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * A video in the app's player: the video panel that the player draws into, and over it a cover
 * panel (the cover image and a play icon) while the video isn't shown; a share icon and a cast
 * button (the system's cast settings). In landscape it takes the whole screen (FullscreenController).
 */
class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val videoPanel: FrameLayout
    private val coverPanel: View
    private val coverImage: ImageView
    private val playIcon: View
    private val shareIcon: View
    private val castButton: View
    private var player: Player? = null
    /**
     * Null unless the context is an Activity; then orientation changes leave the layout as it is.
     */
    private val fullscreen = (context as? Activity)?.let(::FullscreenController)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_player, this, true)
        videoPanel = findViewById(R.id.video_panel)
        coverPanel = findViewById(R.id.cover_panel)
        coverImage = findViewById(R.id.cover_image)
        playIcon = findViewById(R.id.play_icon)
        shareIcon = findViewById(R.id.share_icon)
        castButton = findViewById(R.id.cast_button)
        // A standard settings action that opens the system's cast settings.
        castButton.setOnClickListener { Intent(CAST_SETTINGS).start(context) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onConfigurationChanged only runs on a change. The current orientation is applied here so
        // that a view attached in landscape starts fullscreen.
        onConfigurationChanged(resources.configuration)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) fullscreen?.enter() else fullscreen?.exit()
    }

    fun setDisplayCast(display: Boolean) = castButton.setDisplaying(display)

    fun setCoverImage(url: String?) {
        // A null url keeps the cover image already shown.
        if (url != null) ImageLoader.getInstance().displayImage(url, coverImage)
    }

    /** The video shows in place of the cover. */
    fun hideCoverPanel() {
        // Hiding the cover and showing the video go together, so the panel is never left empty.
        coverPanel.setDisplaying(false)
        videoPanel.setDisplaying(true)
    }

    /**
     * Leaves the video panel as it is; the cover lies over it.
     */
    fun showCoverPanel() = coverPanel.setDisplaying(true)

    fun hideVideoPanel() = videoPanel.setDisplaying(false)

    /** A tap on the play icon shows the video and then runs [listener]. */
    fun setOnPlayIconClickListener(listener: () -> Unit) = playIcon.setOnClickListener {
        hideCoverPanel()
        listener()
    }

    fun setShareIconAction(action: () -> Unit) = shareIcon.setOnClickListener { action() }

    /** The player draws its video into this view until [unregisterPlayer]. */
    fun registerPlayer(player: Player) {
        this.player = player
        // The video goes into the video panel, not the whole view, so the cover and icons stay
        // above it.
        player.setVisualOutContainer(videoPanel)
    }

    fun unregisterPlayer() {
        // Does nothing when no player is registered.
        player?.underlyingLocalPlayer?.setVisualOutContainer(null)
        player = null
    }

    companion object {
        private const val CAST_SETTINGS = "android.settings.CAST_SETTINGS"
    }
}
