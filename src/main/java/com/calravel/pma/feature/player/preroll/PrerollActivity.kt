/*
 * Reads the underwriting and station id from the intent built by intent(), then sets up either the
 * video surface or a visual ad in onCreate. A player callback and an optional timer both end in
 * finish(). onDestroy removes both, so neither the audio service nor the handler keeps a reference
 * to the closed activity. PrerollHandler also uses selectProperVisual, so its analytics parameters
 * name the same visual that is shown here.
 */
package com.calravel.pma.feature.player.preroll

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.calravel.App
import com.calravel.R
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.pma.feature.player.Player
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Underwriting
import com.calravel.rbm.data.VisualAd
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Shows a preroll underwriting full screen: the ad video while a video preroll plays, else the
 * visual ad that suits the screen (its page when it has one, else its image), which opens the
 * ad's link when tapped. It closes with its button, after the ad's display duration, or when the
 * player moves past the ad.
 */
class PrerollActivity : AppCompatActivity() {

    /**
     * Runs the display-duration timer; onDestroy clears all of its messages, so a pending finish
     * never fires after the activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var underwriting: Underwriting
    /**
     * Null when the player's station is not the one the preroll was started for, or when the
     * intent carried -1; analytics then get null station fields.
     */
    private var station: Station? = null
    private var videoContainer: ViewGroup? = null

    private val playerCallback = object : Player.Callback {
        override fun onItemTransition(mediaSource: SbtMediaSource, mediaItem: SbtMediaItem, index: Int) {
            // The check is by identity, so only the shared AD_INFO instance counts as the ad. Any
            // other item means the ad is over.
            if (mediaItem.sbtMediaInfo !== Player.AD_INFO) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        underwriting = intent.getSerializableExtra(EXTRA_UNDERWRITING) as Underwriting? ?: return finish()
        // intent() writes -1 when there is no station, and -1 is also the default when the extra
        // is absent.
        val stationId = intent.getIntExtra(EXTRA_STATION_ID, -1)
        station = App.getAudioService().station?.takeIf { it.id == stationId }
        setContentView(R.layout.activity_preroll)
        findViewById<View>(R.id.preroll_close).setOnClickListener { finish() }

        if (underwriting.hasVideoPreroll()) {
            videoContainer = findViewById(R.id.preroll_video)
            // The audio service draws the ad video into this container. No timer is set for video,
            // so it closes through the callback or the button.
            App.getAudioService().setVisualOutContainer(videoContainer!!)
        } else {
            showVisual(selectProperVisual(underwriting))
            // A duration of 0 or less keeps the visual up until the button, a tap or an item
            // change; a duration of 15 becomes a 15000 ms delay.
            if (underwriting.displayDuration > 0) {
                handler.postDelayed({ finish() }, underwriting.displayDuration * 1000L)
            }
        }
        App.getAudioService().addCallback(playerCallback)
    }

    private fun showVisual(visual: VisualAd) {
        val html = visual.rawHtml
        // Raw HTML takes precedence over the image URL when both are present.
        val target = if (!html.isNullOrEmpty()) {
            findViewById<WebView>(R.id.preroll_web).apply { loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }
        } else {
            findViewById<ImageView>(R.id.preroll_image).also { ImageLoader.getInstance().displayImage(visual.visualUrl, it) }
        }
        target.visibility = View.VISIBLE
        val clickUrl = visual.clickUrl
        // Without a click URL the ad is not tappable and sends no click event.
        if (!clickUrl.isNullOrEmpty()) {
            target.setOnClickListener {
                App.ctx()!!.metrics().analytics().underwritingClick(PrerollHandler.opParams(underwriting, station))
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
                finish()
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        App.getAudioService().removeCallback(playerCallback)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_UNDERWRITING = "underwriting"
        private const val EXTRA_STATION_ID = "stationId"

        internal fun intent(context: Context, station: Station?, underwriting: Underwriting): Intent =
            Intent(context, PrerollActivity::class.java)
                .putExtra(EXTRA_UNDERWRITING, underwriting)
                .putExtra(EXTRA_STATION_ID, station?.id ?: -1)

        /**
         * The visual ad for this screen: one of the screen's orientation first, a full one before a
         * banner, then the largest. The underwriting must have a visual ad.
         */
        @JvmStatic
        fun selectProperVisual(underwriting: Underwriting): VisualAd {
            val landscape = App.ctx()!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val orientation = if (landscape) Underwriting.LANDSCAPE else Underwriting.PORTRAIT
            // maxWith compares the keys in order, ranking true above false. In portrait, a 320x480
            // portrait banner beats a 1024x768 full landscape ad, because orientation is checked
            // first. Area is computed as a Long so large sizes don't overflow Int. An empty list
            // makes maxWith throw.
            return underwriting.visualAds.maxWith(
                compareBy<VisualAd>({ orientation.equals(it.orientation, ignoreCase = true) },
                    { it.style?.startsWith("Full") == true },
                    { it.width.toLong() * it.height })
            )
        }
    }
}
