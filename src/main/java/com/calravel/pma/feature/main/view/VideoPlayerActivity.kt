/*
 * Plays one video full screen from its launch arguments and reports the opening to analytics. The
 * video is either a segment handed to the shared Player or a media item built from a path and its
 * extras. onCreate reads the lazily parsed Arguments, fills in the title block, wires share and
 * cast, then autoplays or waits for a tap on the cover. onStart and onStop attach and detach the
 * view and the error callback, so the player drives the screen only between those two calls.
 * Arguments can also gate the launch behind an access check that runs off the main thread and
 * shows a dialog on denial or failure.
 */
package com.calravel.pma.feature.main.view

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.common.base.Strings
import com.calravel.App
import com.calravel.R
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.commons.android.util.Ui
import com.calravel.commons.extension.android.content.res.Res
import com.calravel.commons.extension.android.content.start
import com.calravel.commons.lang.LangUtils
import com.calravel.databinding.ActivityVideoPlayerBinding
import com.calravel.player.SbtMediaInfo
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtPlayerException
import com.calravel.player.local.YtError
import com.calravel.pma.pmaIntent
import com.calravel.pma.requireLaunchArgs
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.feature.pbs.mm.ui.ShowActivity
import com.calravel.pma.feature.pbs.passport.LoginActivity
import com.calravel.pma.feature.pbs.passport.PbsPassportManager
import com.calravel.pma.feature.pbs.passport.PbsPassportUtils
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.cast.CastHelper
import com.calravel.pma.feature.player.view.VideoPlayerView
import com.calravel.pma.feature.share.view.ShareDialogHelper
import com.calravel.pra.metrics.google.OpenOnDemandItemParams
import com.calravel.pra.metrics.google.OpenSectionItemParams
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.parcelize.Parcelize

/**
 * The screen shows whatever the injected Player is doing, so every playback action here goes
 * through that shared object.
 */
@AndroidEntryPoint(BaseActivity::class)
class VideoPlayerActivity : Hilt_VideoPlayerActivity() {

    @Inject
    lateinit var pbsPassportManager: PbsPassportManager

    @Inject
    lateinit var player: Player

    /**
     * Assigned in onCreate after the isFinishing check, and read by every lifecycle and layout
     * method after it.
     */
    private lateinit var vb: ActivityVideoPlayerBinding

    /**
     * Pauses playback when the screen turns off; onCreate registers it and onDestroy releases it.
     */
    private val scrOnOffManager = ScrOnOffManager()

    /**
     * Rotation is allowed; onConfigurationChanged reapplies the portrait or landscape layout
     * through updateLayoutParams.
     */
    override val isAllowedToRotate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base onCreate can already have finished the activity, and the rest of setup would
        // then run for a screen that never shows.
        if (isFinishing) {
            return
        }
        // Copied from the launch arguments, which default to true; onViolateChildSecurity pauses
        // playback when a check fails.
        childSecurityCheckEnabled = arguments.childSecurity
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        vb = ActivityVideoPlayerBinding.inflate(layoutInflater)
        setContentView(vb.root)

        vb.covePassportIcon.setDisplaying(arguments.displayPassportIcon)

        vb.videoTitle.text = arguments.videoTitle
        vb.videoDescription.text = arguments.description
        // emptyToNull makes an empty collection or subtitle count as missing, the same as null.
        Ui.setTextOrGone(vb.videoCollection, Strings.emptyToNull(arguments.videoCollection))
        Ui.setTextOrGone(vb.videoSubtitle, Strings.emptyToNull(arguments.videoSubtitle))

        vb.videoPlayerView.apply {
            setupShare(this, arguments)
            setDisplayCast(CastHelper.isEnabled(this@VideoPlayerActivity))
            setCoverImage(arguments.imageUrl)

            // Autoplay needs the resource flag and no remote session; otherwise the cover stays up
            // and the play icon starts playback on tap.
            if (Res.bool(R.bool.startVideosAutomatically) && !player.isRemoteSessionEnabled) {
                hideCoverPanel()
                play(arguments)
            } else {
                hideVideoPanel()
                setOnPlayIconClickListener {
                    play(arguments)
                }
            }
        }

        val configuration = resources.configuration
        // Layout is applied once for the starting orientation; later changes come through
        // onConfigurationChanged.
        updateLayoutParams(configuration)

        // The receiver unregisters itself on its first event, so a close event stops playback at
        // most once.
        registerLocalReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                unregisterLocalReceiver(this)
                if (player.isPlaying) {
                    player.stop()
                }
            }
        }, IntentFilter("close-application-event"))

        scrOnOffManager.registerScrOff()

        val station = App.getAudioService().station
        val metrics = arguments.metrics
        // Each value falls back on its own: a metrics bundle with a name but no station id reports
        // that name with the current station's id.
        val stationId = metrics?.stationId?.toString() ?: station?.id?.toString()
        val stationName = metrics?.stationName ?: station?.name

        // Only the "LiveFragment" parent counts as a section item; any other value, null included,
        // is logged as an on-demand item.
        when (arguments.parentType) {
            "LiveFragment" -> App.ctx().metrics().analytics().openSectionItem(
                OpenSectionItemParams(
                    stationId,
                    stationName,
                    arguments.parentName,
                    arguments.videoTitle,
                    null,
                    "video",
                ),
            )
            else -> App.ctx().metrics().analytics().openOnDemandItem(
                OpenOnDemandItemParams(
                    stationId,
                    stationName,
                    arguments.parentName,
                    arguments.videoTitle,
                    null,
                    "video",
                ),
            )
        }
    }

    private fun play(arguments: Arguments) {
        // A null or empty videoPath ends in a toast, even when a segment is present.
        if (LangUtils.isNotEmpty(arguments.videoPath)) {
            val segment = arguments.segment
            if (segment != null) {
                // A segment goes to playOnDemand as it is, and the path and extras are ignored.
                player.playOnDemand(segment, null, true)
            } else {
                val mediaItem = SbtMediaItem(
                    originalUri = Uri.parse(arguments.videoPath),
                    contentType = SbtMediaSource.ContentType.ITEM_VIDEO,
                    sbtMediaInfo = SbtMediaInfo(
                        title = arguments.videoTitle,
                        subtitle = arguments.videoSubtitle.orEmpty(),
                        description = arguments.description?.toString(),
                        imageUri = arguments.imageUrl?.toUri(),
                        chapters = arguments.chapters,
                    ),
                    adTagUri = arguments.adTagUri,
                    metadata = arguments.metadata.orEmpty(),
                )

                player.playVideo(mediaItem)
            }
        } else {
            App.toast(getString(R.string.video_player_activity_no_video_to_play))
        }
    }

    override fun onStart() {
        super.onStart()
        // The view and the callback are attached on start and removed in onStop, so errors raised
        // while stopped do not reach playerCallback.
        vb.videoPlayerView.registerPlayer(player)
        player.addCallback(playerCallback)
        player.setUseController(true)
    }

    override fun onStop() {
        super.onStop()
        vb.videoPlayerView.unregisterPlayer()
        player.removeCallback(playerCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        scrOnOffManager.unregisterAll()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutParams(newConfig)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Local playback is stopped and the player switched back to its station; a remote session
        // keeps playing.
        if (!player.isRemoteSessionEnabled) {
            player.stop()
            player.setLiveDataAndSwitch(player.station)
        }
    }

    override fun onViolateChildSecurity() {
        super.onViolateChildSecurity()
        player.pause()
    }

    /**
     * Portrait shows the system bars and the details with the player in a wrapping holder;
     * landscape hides both and makes the holder and player fill the screen.
     */
    private fun updateLayoutParams(config: Configuration) {
        val portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT
        if (portrait) {
            showSystemUI()
        } else {
            hideSystemUI()
        }

        vb.videoDetails.setDisplaying(portrait)
        vb.videoViewHolder.layoutParams.height = if (portrait) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        vb.videoPlayerView.layoutParams.height = if (portrait) 0 else ViewGroup.LayoutParams.MATCH_PARENT
        vb.videoPlayerView.layoutParams.width = if (portrait) 0 else ViewGroup.LayoutParams.MATCH_PARENT
        // The layout params are changed in place rather than reassigned, so a layout pass has to
        // be requested here.
        vb.videoViewHolder.requestLayout()
    }

    private fun hideSystemUI() {
        // Immersive mode: system bars reappear temporarily on swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun showSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Used by playerCallback when embedded playback is refused: the cover comes back and its play
     * icon opens the path externally.
     */
    internal fun setupRedirectToYoutubeExternal() {
        with(vb.videoPlayerView) {
            setCoverImage(arguments.imageUrl)
            setOnPlayIconClickListener {
                redirectToYoutubeExternal()
            }
            showCoverPanel()
        }
    }

    /**
     * The path opens in WebActivity with the video title, and the cover replaces the video panel
     * so the user returns to the cover.
     */
    private fun redirectToYoutubeExternal() {
        val uriTO = Uri.parse(arguments.videoPath)
        val webActivityArgs = WebActivity.Arguments(
            url = uriTO,
            title = arguments.videoTitle,
        )
        webActivityArgs.launcher().start(this)

        vb.videoPlayerView.showCoverPanel()
        vb.videoPlayerView.hideVideoPanel()
    }

    /**
     * Errors whose details match VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER switch to the external
     * redirect; every other error closes the screen.
     */
    private val playerCallback = object : Player.Callback {
        override fun onError(error: SbtPlayerException) {
            Log.w(TAG, "Error loading video.", error)
            val details = error.details
            if (details == YtError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) {
                setupRedirectToYoutubeExternal()
            } else {
                finish()
            }
        }
    }

    /**
     * Travels in the launch intent as a Parcelable; its fields are mutable, and
     * startWithPassportCheck sets displayPassportIcon just before launching.
     */
    @Parcelize
    class Arguments(
        /**
         * Title of the video.
         */
        var videoTitle: String? = null,
        var videoPath: String? = null,
        var childSecurity: Boolean = true,
        var description: CharSequence? = null,
        var displayPassportIcon: Boolean = false,
        var imageUrl: String? = null,
        var parentName: String? = null,
        var parentType: String? = null,
        var videoCollection: String? = null,
        var videoSubtitle: String? = null,
        var chapters: LongArray? = null,
        var shareUrl: String? = null,
        var segment: Segment? = null,
        var adTagUri: Uri? = null,
        var metadata: Map<String, String?>? = null,
        var metrics: ShowActivity.MetricsBundle? = null,
    ) : Parcelable {

        fun toIntent(): Intent = pmaIntent(VideoPlayerActivity::class, this)

        fun start(context: Context) = toIntent().start(context)

        /**
         * Access is checked first, and the activity starts only when it is granted. Denial shows a
         * login prompt, and a failed check shows a separate error dialog, while the calling screen
         * is still there.
         */
        fun startWithPassportCheck(ctx: Context, needPassport: Boolean) {
            // Fetched from Dependencies, because this nested class is not injected like the
            // activity.
            val pbsPassportManager = Dependencies.get().pbsPassportManager()
            // A screen that is gone by the time the result comes shows no dialog: its window is
            // no longer valid.
            val gone = { (ctx as? Activity)?.run { isFinishing || isDestroyed } == true }

            // Access turns on the passport icon only when a passport was needed; start runs even
            // if the caller has since gone.
            val onSuccess = { hasAccess: Boolean ->
                if (hasAccess) {
                    displayPassportIcon = needPassport
                    start(ctx)
                } else if (!gone()) {
                    showLoginAlertDialog(ctx)
                }
            }
            val onError = { _: Throwable ->
                if (!gone()) showMvaultAlertDialog(ctx)
            }
            // The access check runs on the io scheduler and both callbacks on the main thread,
            // where the dialogs must be shown.
            Single.fromCallable { pbsPassportManager.resolvePassportAccess(needPassport) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError)
        }
    }

    /**
     * Parsed from the intent on first use, which comes after super.onCreate in onCreate.
     */
    val arguments: Arguments by lazy(this::requireLaunchArgs)

    // == INNERS ===================================================================================

    inner class ScrOnOffManager {

        // Each screen-off pauses a playing player and registers scrOn.
        val scrOff: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (player.isPlaying) {
                    player.pause()
                }
                registerReceiver(scrOn, IntentFilter(Intent.ACTION_SCREEN_ON))
            }
        }

        // Unregisters itself on the next screen-on, so it stays registered only while the screen
        // is off.
        val scrOn: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                unregisterReceiverSafe(this)
            }
        }

        fun registerScrOff() {
            registerReceiver(scrOff, IntentFilter(Intent.ACTION_SCREEN_OFF))
        }

        // The safe variant is used because scrOn is registered only while the screen is off, and
        // may not be registered at all.
        fun unregisterAll() {
            unregisterReceiverSafe(scrOn)
            unregisterReceiverSafe(scrOff)
        }
    }

    companion object {

        private const val DEMO_VMAP_URL =
            "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/124319096/" +
                "external/ad_rule_samples&ciu_szs=300x250&ad_rule=1&impl=s&gdfp_req=1&env=vp&output" +
                "=vmap&unviewed_position_start=1&cust_params=deployment%3Ddevsite%26sample_ar%3Dpremidpost" +
                "&cmsid=496&vid=short_onecue&correlator="

        /**
         * Builds a Segment from the arguments for the share dialog; the title falls back to an
         * empty string. One helper is built and then reused on every tap.
         */
        internal fun setupShare(videoPlayerView: VideoPlayerView, arguments: Arguments) {
            val program = Program().apply {
                title = arguments.parentName
            }
            val segment = Segment().apply {
                imageUrl = arguments.imageUrl
                isNewsFeed = false
                this.program = program
                title = arguments.videoTitle.orEmpty()
                videoUrl = arguments.videoPath
                url = arguments.shareUrl
            }
            val shareDialog = ShareDialogHelper(videoPlayerView.context, segment)
            videoPlayerView.setShareIconAction {
                shareDialog.showShareDialog()
            }
        }

        /**
         * Shown when access is denied; the neutral button opens the learn-more page and the
         * positive one opens LoginActivity.
         */
        fun showLoginAlertDialog(context: Context) {
            AlertDialog.Builder(context)
                .setMessage(R.string.pbs_passport_required)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.pbs__passport_learn_more) { _, _ ->
                    PbsPassportUtils.startLearnMore(context)
                }
                .setPositiveButton(R.string.login) { _, _ ->
                    LoginActivity.start(context)
                }
                .show()
        }

        /**
         * Shown when the access check throws; it only informs the user and offers no retry.
         */
        fun showMvaultAlertDialog(context: Context) {
            AlertDialog.Builder(context)
                .setMessage(R.string.pbs_mvault_check_failed)
                .setNegativeButton(android.R.string.ok, null)
                .show()
        }

        private val TAG = "VideoPlayerActivity"
    }

}
