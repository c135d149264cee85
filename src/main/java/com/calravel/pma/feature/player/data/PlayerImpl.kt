/*
 * Implements the app's Player by sending every playback command to a remote cast player when one
 * is connected, or to the always-present local SbtPlayer otherwise, and by switching between a
 * live station stream and a playlist of on-demand segments. Shared state (selected station and
 * stream, current media uri, on-demand flag, segments and their playlist) is read and changed by
 * the public playback methods, the inner listeners and the cast connect and disconnect handlers.
 * Player events fan out through one composite callback, which is attached to whichever player is
 * active and which the constructor fills with internal listeners for now-playing polling, Triton
 * sessions and PBS ad analytics. Live playback may put an audio or video preroll item ahead of the
 * stream, and Triton sessions or AdWizz stream metadata can open the preroll screen.
 */
package com.calravel.pma.feature.player.data

import android.Manifest
import android.content.pm.PackageManager
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import android.util.Log
import android.util.SparseBooleanArray
import android.view.ViewGroup
import com.annimon.stream.Optional
import com.google.common.base.Objects
import com.google.common.base.Strings
import com.calravel.App
import com.calravel.R
import com.calravel.commons.android.app.Ctx
import com.calravel.commons.extension.kotlin.isNeitherNullNorEmpty
import com.calravel.commons.func.Function
import com.calravel.commons.funx.Funx
import com.calravel.commons.lang.LangUtils
import com.calravel.component.OnSegmentChangedListener
import com.calravel.component.UnderwritingManager
import com.calravel.messaging.GoogleServices
import com.calravel.player.SbtMediaInfo
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtMediaSource.ContentType
import com.calravel.player.SbtMediaSources
import com.calravel.player.SbtPlayer
import com.calravel.player.SbtPlayerException
import com.calravel.player.SbtPlayers
import com.calravel.player.local.SbtPlayerLocal
import com.calravel.player.local.YtError
import com.calravel.player.remote.SbtPlayerRemoteContext
import com.calravel.player.stream.icy.IcyReader
import com.calravel.player.util.MediaType
import com.calravel.pma.StationService
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.common.uid.AppUidProvider
import com.calravel.pma.feature.main.view.MenuFragment
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.getPlaylistThumbnailElementOverlayOptional
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.pma.feature.pbs.mm.presenters.Util
import com.calravel.pma.feature.player.IcyAdWizzListener
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.SgRewind
import com.calravel.pma.feature.player.interactor.GetSubtitleForLiveMediaPlaybackNotification
import com.calravel.pma.feature.player.preroll.PrerollActivity
import com.calravel.pma.feature.player.preroll.PrerollHandler
import com.calravel.pma.feature.player.service.AudioFocusHelper
import com.calravel.pma.feature.player.service.ForegroundService
import com.calravel.pma.feature.triton.data.TritonHelper
import com.calravel.pma.feature.triton.entity.SessionManager
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Stream
import com.calravel.rbm.data.Underwriting
import com.calravel.service.StationsCacheService
import java.text.MessageFormat
import java.util.Arrays

/**
 * stationsCacheService is declared nullable, but the constructor dereferences it with !!, so
 * construction throws when it is null.
 */
internal class PlayerImpl(
    private val app: App,
    private val appUidProvider: AppUidProvider,
    stationsCacheService: StationsCacheService?,
) : Player,
    IcyAdWizzListener.OnAdWizzFoundListener {

    /**
     * Position, duration and buffer getters and both seek methods ask SG Rewind first; a null
     * value or a false result falls back to the active player.
     */
    private val sgRewind: SgRewind
    /**
     * Exists for the whole life of this object; a connected remote player takes over from it, and
     * it stays reachable through getUnderlyingLocalPlayer.
     */
    val playerLocal: SbtPlayerLocal
    private val playerRemoteContext: SbtPlayerRemoteContext

    /**
     * Station selected for live playback; it can differ from mCurrentlyPlayingStation, which only
     * playLive sets.
     */
    private var mStation: Station? = null
    /**
     * Taken from the station's defaultStream; null means there is nothing live to play, so
     * transitToLive stops and playLive returns.
     */
    private var mStream: Stream? = null

    // Current media uri from user point of view: now it is url of live stream or on demand media
    private var mMediaUri: String? = null

    /**
     * Keyed by station id; SparseBooleanArray.get returns false for ids that were never put.
     */
    private val alreadyStartedStations: SparseBooleanArray = SparseBooleanArray()
    private val afHelper: AudioFocusHelper
    /**
     * Read once from resources; it decides whether the AdWizz metadata listener is added and
     * whether stream uris get a listenerid parameter.
     */
    private val enabledAdsWizz: Boolean

    /**
     * The id returned by nowPlayingLiveData().checkAndSwitch is passed back on the next READY and
     * to stop; -1 before the first request.
     */
    private var npSrvReqId: Int
    /**
     * Applied to each non-M3U8 live uri when it is prepared; it is the identity function when
     * there is no Triton model.
     */
    private val tritonUrlPreparator: (Uri) -> Uri

    // --- On Demand / Video related
    private val mSegments: MutableList<Segment>
    /**
     * Gets this player; whether it runs is re-evaluated by ensureWorkingState whenever a listener
     * is added or removed.
     */
    private val mTimelineScanner: TimelineScanner
    /**
     * Built from mSegments in the same order, so an item index in this source is also the index of
     * its segment in mSegments, and onItemTransition depends on that.
     */
    private var onDemandPlaylist: SbtMediaSource? = null
    private var mSegment: Segment? = null
    private var mOnSegmentChangedListener: OnSegmentChangedListener? = null

    /**
     * Set only by playLive and cleared by stop; stop compares it with mStation by reference, and
     * AdWizz underwriting is tied to it.
     */
    private var mCurrentlyPlayingStation: Station? = null
    /**
     * Registered on the local player here and on each remote player when it connects, so every
     * callback receives events from whichever player is active.
     */
    private val mCallbacks: Player.Callback.Composite
    private val mCloseApplicationReceiver: BroadcastReceiver
    private val mBluetoothConnReceiver: BroadcastReceiver
    private val mCallStateListener: PhoneStateListener = CallStateListener()
    private val mPreroll: PrerollHandler
    /**
     * False means live mode; isLiveMode is its negation.
     */
    private var mOnDemandMode: Boolean = false
    internal var sgRewindShiftSeconds: Int = 0

    private val icyMetadataListeners: IcyReader.OnMetadataListener.Composite

    /**
     * The composite containers are created before anything is added to them, and the local player
     * exists before its listeners are registered.
     */
    init {
        npSrvReqId = -1
        mSegments = mutableListOf()
        mTimelineScanner = TimelineScanner(this)
        mCallbacks = Player.Callback.Composite()
        mCloseApplicationReceiver = CloseApplicationReceiver()
        mBluetoothConnReceiver = BluetoothConnReceiver()
        mPreroll = PrerollHandler()
        icyMetadataListeners = IcyReader.OnMetadataListener.Composite()

        sgRewind = SgRewind(app, this, stationsCacheService!!)
        enabledAdsWizz = app.resources.getBoolean(R.bool.streamMetadataAdWizz)

        playerLocal = SbtPlayers.create(app)
        playerRemoteContext = SbtPlayers.castOrEmpty(app)
        afHelper = AudioFocusHelper(app)

        // Drives now-playing polling for live playback; see CommonPurposeListener.
        addCallback(CommonPurposeListener())

        playerLocal.addPlayerListener(mCallbacks)
        playerLocal.setIcyMetaDataListener(icyMetadataListeners)
        // A local "close-application-event" broadcast stops playback and disconnects the cast
        // session.
        app.registerLocalReceiver(mCloseApplicationReceiver, IntentFilter("close-application-event"))
        app.registerReceiver(mBluetoothConnReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED))
        // Registered only when the phone-state permission is granted; without it, calls do not
        // pause playback.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            app.getSystemService(TelephonyManager::class.java).listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        app.nowPlaying().onAudioServiceCreated(this@PlayerImpl)

        // AdWizz detection hooks into the ICY metadata stream, and detected ads come back through
        // onAdWizzFound.
        if (enabledAdsWizz)
            icyMetadataListeners.add(IcyAdWizzListener(this))

        //region CHROMECAST
        playerRemoteContext.setOnConnected { playerRemote -> onRemoteConnected(playerRemote) }
        // Connecting hands the current source over to the remote player; disconnecting pauses the
        // local player and republishes the current mode.
        playerRemoteContext.setOnDisconnected { playerRemote, code -> onRemoteDisconnected(playerRemote, code) }
        //endregion

        //region TRITON
        val triton = app.model().triton

        // The session listener does nothing until a station is selected; a preroll is shown, and
        // its impression is sent, only when underwriting was built and the app is in the
        // foreground.
        triton?.sessionManager()?.run {
            sessionListener = listener@{ sbm, html ->
                if (mStation == null) return@listener

                val underwritingOrEmpty = TritonHelper.createUnderwriting(sbm, html, mStation)
                if (underwritingOrEmpty.isPresent && app.isForeground) {
                    mPreroll.showPreroll(mStation, underwritingOrEmpty.get())
                    PrerollHandler.sendImpressionEvent(underwritingOrEmpty.get(), mStation)
                }
            }
            // Inside run, this is the session manager, which TritonCallback starts when playback
            // becomes ready to play and stops on ENDED.
            addCallback(TritonCallback(this))
        }

        // Bound method reference on the Triton model, so every live uri goes through
        // prepareStreamUrl when Triton exists.
        tritonUrlPreparator = triton?.let { it::prepareStreamUrl } ?: { uri -> uri }
        //endregion

        //region WPNC
        addCallback(PbsAdsCallback())
        //endregion
    }

    /**
     * Optional.orElse(null) gives null when no remote player is connected, and the elvis then
     * falls back to the local player.
     */
    private fun getPlayerLocalOrRemote(): SbtPlayer = playerRemoteContext.player.orElse(null) ?: playerLocal

    @Deprecated("Use 'Playback Enqueuer'")
    override fun setLiveDataAndSwitch(station: Station?) {
        // Equality goes through Objects.equal, and a null current station counts as a change.
        val wasTheSameStation = mStation?.let { Objects.equal(it, station) } ?: false

        this.mStation = station
        this.mStream = station?.defaultStream

        val onDemand = mOnDemandMode
        mOnDemandMode = false

        // Leaving on-demand mode always switches, even to the same station; in live mode,
        // reselecting the same station leaves playback alone.
        if (onDemand || !wasTheSameStation) {
            transitToLive(station)
        }
    }

    /**
     * When the new station is not playable while the player is started, only mStation changes:
     * mStream and playback are kept. Otherwise station and stream are updated, but switching
     * happens only in live mode with a changed station, so on-demand playback goes on and a later
     * playLive uses the new stream.
     */
    @Deprecated("Use 'Playback Enqueuer'")
    override fun setLiveDataAndSwitchIfPlayableAndLiveModeAndIdle(station: Station?) {
        if (station != null && !StationService.isStationPlayable(station) && isStarted()) {
            this.mStation = station
            return
        }

        val wasTheSameStation = mStation?.let { Objects.equal(it, station) } ?: false

        this.mStation = station
        mStream = station?.defaultStream

        if (!mOnDemandMode && !wasTheSameStation) {
            transitToLive(station)
        }
    }

    /**
     * Callers clear or check on-demand mode before calling, so play() here dispatches to playLive.
     */
    private fun transitToLive(station: Station?) {
        mCallbacks.onSwitchToLive(station)

        // While playing, a stream restarts playback with it; a null stream stops it.
        if (isPlaying()) {
            if (mStream == null) {
                stop()
            } else {
                play()
            }
        } else {
            // When not playing, the player is stopped only if its media uri differs from the new
            // stream's url, so a paused copy of the same stream is kept.
            if (!Objects.equal(mMediaUri, if (mStream == null) null else mStream!!.url)) {
                stop()
            }
        }
    }

    /**
     * Wraps an external media item in a Segment so it goes through the on-demand path; keeping the
     * item lets createOnDemandMediaSourceItem reuse it instead of building a new one.
     */
    override fun playVideo(item: SbtMediaItem) {
        val segment = Segment().apply {
            videoUrl = item.originalUri.toString()
            // Milliseconds are truncated to whole seconds: 90500 ms becomes 90; a missing duration
            // gives 0.
            originalLength = ((item.sbtMediaInfo.duration ?: 0L) / 1000).toInt()
            title = item.sbtMediaInfo.title ?: ""
            imageUrl = item.sbtMediaInfo.imageUri?.toString() ?: ""
            addAuthor(item.sbtMediaInfo.subtitle ?: "")
            sbtMediaItem = item
        }

        playOnDemand(segment, null, true)
    }

    /**
     * A null segment means replaying the current mSegment; play() and the call listener rely on
     * this.
     */
    @Synchronized
    override fun playOnDemand(segment: Segment?, parentCollectionArt: String?, playWhenReady: Boolean) {
        Log.d(TAG, "playOnDemand() called")

        // Compared with Objects.equal before mSegment is replaced, so passing an equal segment is
        // not treated as new.
        val isSegmentNew = if (segment != null) {
            val result = !Objects.equal(mSegment, segment)
            mSegment = segment
            result
        } else {
            false
        }

        val currentSegment = mSegment ?: run {
            Log.i(TAG, "Nothing to play")
            return
        }

        // Video wins over audio; a segment with neither gives null and the method returns.
        val mediaUrl = getOnDemandMediaUrl(currentSegment)
        if (LangUtils.isEmpty(mediaUrl)) {
            Log.i(TAG, "Nothing to play")
            return
        }

        // Comparison below tries to avoid stopping current on demand and doing seek to new position instead
        // A paused item is still started: it resumes where it is.
        if (mOnDemandMode && isStarted() && !isSegmentNew) {
            // Resuming instead of preparing keeps the current position.
            Log.i(TAG, "Seems like we already started onDemand media")
            if (playWhenReady) resume()
            return
        }

        val segmentUri = Uri.parse(getOnDemandMediaUrl(currentSegment))
        // A segment already in the playlist set by setSegments plays at its index without
        // rebuilding; -1 builds a one-item playlist and resets mSegments to match, so indices stay
        // aligned.
        var initialPosition = SbtMediaSources.getIndexByOriginalUri(onDemandPlaylist, segmentUri)
        val startNewMediaSource = initialPosition == -1
        if (startNewMediaSource) {
            onDemandPlaylist = createPlaylist(listOf(currentSegment), parentCollectionArt)
            mSegments.clear()
            mSegments.add(currentSegment)
            initialPosition = 0
        }

        mMediaUri = mediaUrl

        val playerLocalOrRemote = getPlayerLocalOrRemote()
        // The player is only moved to another item when it is started, already in on-demand mode
        // and holds the same uris in the same order; otherwise the source is prepared again.
        if (playerLocalOrRemote.isStarted &&
            mOnDemandMode &&
            equalsByOriginalUris(playerLocalOrRemote.mediaSource, onDemandPlaylist)
        ) {
            Log.i(TAG, "Seems like we already started onDemand media")
            playerLocalOrRemote.seekToItem(initialPosition)
        } else {
            // stop runs while mOnDemandMode still holds the previous mode, so its live-switch
            // notice follows the old mode.
            stop()
            mOnDemandMode = true
            mCallbacks.onSwitchToOnDemand(mSegment)
            playerLocalOrRemote.prepare(onDemandPlaylist, initialPosition)
        }

        // Runs for both branches, followed by foreground service start and an audio focus request.
        playerLocalOrRemote.setPlayWhenReady(playWhenReady)
        ensureServiceIsRunningForeground()
        afHelper.request()
    }

    /**
     * A null image uri leaves thumbnailUrl null.
     */
    private fun onStartPlayingSegment(segment: Segment, mediaItem: SbtMediaItem) {
        val thumbnailUrl = mediaItem.sbtMediaInfo.imageUri?.toString()
        app.notification().update(segment.title, mediaMetadataSubtitle(segment), thumbnailUrl, true)
    }

    override fun playLive() {
        Log.d(TAG, "playLive() called.")

        // Log.i returns an Int, so let { Unit } turns it into the Unit this method returns; both a
        // station and a stream are required.
        val station = mStation ?: return Log.i(TAG, "Nothing to play").let { Unit } // playLive() : Nothing happens
        mStream ?: return Log.i(TAG, "Nothing to play").let { Unit }

        // Listeners are told about the switch only when leaving on-demand mode.
        if (mOnDemandMode) {
            mCallbacks.onSwitchToLive(station)
        }

        mOnDemandMode = false

        // Playing the same url already is a no-op, so re-selecting the live stream does not
        // restart it.
        if (isPlaying() && Objects.equal(mMediaUri, mStream!!.url)) {
            return
        }

        stop()

        // Besides returning the playlist ad, this may open the preroll screen.
        val prerollItem: Optional<SbtMediaItem> = ensureAdvertisementUseAudio()
            .map(this::createAdMediaSourceItem)

        val liveItem = createLiveMediaSourceItem(station, mStream!!)

        // The playlist is [preroll, live] when an ad item exists and [live] otherwise, so the ad
        // plays first at index 0.
        val preparedSource = SbtMediaSources.of(
            com.annimon.stream.Stream.of(prerollItem, Optional.of(liveItem))
                .filter(Optional<*>::isPresent)
                .map(Optional<SbtMediaItem>::get)
                .toList()
        )

        getPlayerLocalOrRemote().prepare(preparedSource)
        getPlayerLocalOrRemote().setPlayWhenReady(true)
        ensureServiceIsRunningForeground()
        // Stores the stream's own url, not the uri with listenerid, since later checks compare
        // with mStream.url.
        mMediaUri = mStream!!.url
        mCurrentlyPlayingStation = station

        // Stations with a playlist get the most recent song in the notification; others get the
        // station name, program name and overlay thumbnail.
        if (LangUtils.isNotEmpty(PlaylistDatasource.getPlaylist(station.id))) {
            val currentSong = NowPlayingService.getMostRecentSongOrNull(station)

            val title = currentSong?.trackName ?: ""
            val subtitle = GetSubtitleForLiveMediaPlaybackNotification(this) ?: ""
            val image = currentSong?.thumbnailUrl ?: ""

            app.notification().update(title, subtitle, image, true)
        } else {
            val title = station.name
            val subtitle = LangUtils.check(app.nowPlaying().programName.value, "")
            val playlistThumbnailElementOverlay = getPlaylistThumbnailElementOverlayOptional(station)
            var thumbnailUrl: String? = ""

            if (playlistThumbnailElementOverlay != null) {
                thumbnailUrl = playlistThumbnailElementOverlay.value
                thumbnailUrl = Strings.nullToEmpty(thumbnailUrl)
            }

            app.notification().update(title, subtitle, thumbnailUrl, true)
        }

        afHelper.request()

        sgRewind.onPlayerPlayLive()
    }

    /**
     * In on-demand mode the null segment makes playOnDemand reuse the current segment.
     */
    override fun play() {
        if (mOnDemandMode) {
            playOnDemand(null, null, true)
        } else {
            playLive()
        }
    }

    /**
     * Keeps the prepared media, so resume continues from the same point, and releases audio focus.
     */
    override fun pause() {
        Log.d(TAG, "pause() called")

        getPlayerLocalOrRemote().setPlayWhenReady(false)
        afHelper.cancel()
    }

    override fun resume() {
        Log.d(TAG, "resume() called")

        getPlayerLocalOrRemote().setPlayWhenReady(true)
        afHelper.request()
    }

    /**
     * Only a started player (READY or PREPARING) is stopped.
     */
    @Synchronized
    override fun stop() {
        Log.v(TAG, "stop() called")

        MenuFragment.updateNowPlayingNone()
        val player = getPlayerLocalOrRemote()
        if (player.isStarted) {
            player.stop()
        }

        // Reference comparison: if setLiveDataAndSwitch selected another station while the old one
        // was playing, listeners learn of the selected station here.
        if (isLiveMode() && mCurrentlyPlayingStation !== mStation) {
            mCallbacks.onSwitchToLive(mStation)
        }

        mCurrentlyPlayingStation = null
        afHelper.cancel()

        sgRewind.onPlayerStop()
    }

    /**
     * SG Rewind returns true when it handled the seek itself.
     */
    @Synchronized
    override fun seekTo(posMs: Long) {
        if (sgRewind.seek(posMs)) {
            // handled by SG Rewind
        } else {
            getPlayerLocalOrRemote().seekTo(posMs)
        }
    }

    /**
     * Fallback example: position 30000 and delta -10000 call seekTo(20000), which is offered to SG
     * Rewind again.
     */
    @Synchronized
    override fun seekRelative(deltaMs: Long) {
        if (sgRewind.seekRelative(deltaMs)) {
            // handled by SG Rewind
        } else {
            seekTo(getPosition() + deltaMs)
        }
    }

    /**
     * True for READY or PREPARING, so a paused player still counts as started.
     */
    override fun isStarted(): Boolean = isStarted(getPlayerLocalOrRemote())

    override fun isPlaying(): Boolean = getPlayerLocalOrRemote().isPlaying

    override fun isPaused(): Boolean = isPaused(getPlayerLocalOrRemote())

    override fun getPlaybackState(): SbtPlayer.PlaybackState = getPlayerLocalOrRemote().playbackState

    override fun isPlayWhenReady(): Boolean = getPlayerLocalOrRemote().isPlayWhenReady

    /**
     * The SG Rewind position wins when it is not null.
     */
    override fun getPosition(): Long = sgRewind.position ?: getPlayerLocalOrRemote().position

    val bufferDuration: Long
        get() = sgRewind.bufferDuration ?: getPlayerLocalOrRemote().bufferDuration

    override fun getDuration(): Long = sgRewind.duration ?: getPlayerLocalOrRemote().duration

    /**
     * Negative offsets from the player are clamped to 0.
     */
    override fun getTimeToLive(): Long {
        if (isOnDemandMode()) {
            throw IllegalStateException("On Demand doesn't have live edge")
        }
        // FIXME currentLiveOffset - are you sure about lowest number?
        return Math.max(0, getPlayerLocalOrRemote().timeToLive)
    }

    /**
     * No player fallback here, so null means SG Rewind has no buffer.
     */
    override fun getAvailableSeekDuration(): Long? = sgRewind.bufferDuration

    override fun getStation(): Station? = mStation

    override fun getStream(): Stream? = mStream

    /**
     * A listener is added at most once, then the scanner starts or stops to match its listener
     * list.
     */
    override fun registerOnTimelineChangeListener(l: Player.OnTimelineChangeListener) {
        val scannerListeners = mTimelineScanner.getListeners()
        if (!scannerListeners.contains(l)) {
            scannerListeners.add(l)
        }
        mTimelineScanner.ensureWorkingState()
    }

    override fun unregisterOnTimelineChangeListener(l: Player.OnTimelineChangeListener) {
        mTimelineScanner.getListeners().remove(l)
        mTimelineScanner.ensureWorkingState()
    }

    override fun addCallback(callback: Player.Callback) {
        mCallbacks.add(callback)
    }

    override fun removeCallback(callback: Player.Callback) {
        mCallbacks.remove(callback)
    }

    override fun isRemoteSessionEnabled(): Boolean = playerRemoteContext.isConnected

    override fun disconnectRemote() {
        playerRemoteContext.disconnect()
    }

    /**
     * Video output only goes to the local player.
     */
    override fun setVisualOutContainer(root: ViewGroup) {
        playerLocal.setVisualOutContainer(root)
    }

    override fun getBufferedPercentage(): Int = getPlayerLocalOrRemote().loadingPercentage

    override fun getUnderlyingLocalPlayer(): SbtPlayer = playerLocal

    override fun skipToNext() {
        getPlayerLocalOrRemote().next()
    }

    override fun skipToPrevious() {
        getPlayerLocalOrRemote().previous()
    }

    override fun setUseController(useController: Boolean) {
        getPlayerLocalOrRemote().setUseController(useController)
    }

    override fun getSgRewindSkipStatus(): SgRewind.SkipStatus = sgRewind.sgRewindSkipStatus

    override fun playSgRewindNext() {
        sgRewind.onPlayerPlaySgRewindNext()
    }

    override fun playSgRewindPrev() {
        sgRewind.onPlayerPlaySgRewindPrev()
    }

    /**
     * Unknown station ids read as false.
     */
    override fun wasStationAudioStarted(stationId: Int): Boolean = alreadyStartedStations.get(stationId)

    override fun setStationAudioStarted(stationId: Int) {
        alreadyStartedStations.put(stationId, true)
    }

    override fun isLiveMode(): Boolean = !mOnDemandMode

    /**
     * AdWizz data is tied to the station playing live; after stop or a switch to on demand that
     * station is null and the event is dropped.
     */
    override fun onAdWizzFound(duration: Int, context: String) {
        val station = mCurrentlyPlayingStation
        if (station == null) {
            Log.w(TAG, "AdWizz for null station received")
            return
        }

        val listenerId = appUidProvider.getSessionUid()
        val underwriting = UnderwritingManager.createAdWizzUnderwriting(duration, context, station, Ctx.res(),
            listenerId)
        // Always save at least last played ADWIZZ underwriting
        app.getUnderwritingManager().setAdwizzUnderwriting(station, underwriting)

        // The underwriting is stored in every case, but the preroll screen opens only when a
        // replay is due.
        if (UnderwritingManager.isNeedToReplayUnderwriting(station)) {
            mPreroll.showPreroll(station, underwriting)
        }
    }

    /**
     * Asserts a selected station, then takes its next preroll underwriting if a replay is due.
     */
    private fun ensureAdvertisementUseAudio(): Optional<Underwriting> {
        LangUtils.assertion(mStation != null, "Station can't be null at this moment")

        val underwriting = Optional.ofNullable(UnderwritingManager.getNextPrerollUnderwriting(mStation))
        return if (underwriting.isPresent && UnderwritingManager.isNeedToReplayUnderwriting(mStation)) {
            val hasAudioPreroll = underwriting.get().hasAudioPreroll()
            val hasVideoPreroll = underwriting.get().hasVideoPreroll()
            val hasAnyVisuals = underwriting.get().hasFullVisualAd()

            // Visual-only underwriting opens the screen but returns empty, so live playback starts
            // with no ad item; audio or video underwriting both opens the screen and is returned.
            if (hasAudioPreroll || hasAnyVisuals || hasVideoPreroll) {
                mPreroll.showPreroll(mStation, underwriting.get())
            }

            // Only audio or video prerolls go into the playlist
            if (!hasAudioPreroll && !hasVideoPreroll) {
                Optional.empty()
            } else {
                underwriting
            }
        } else {
            Optional.empty()
        }
    }

    /**
     * Only replaces the list and rebuilds the playlist, without touching playback; a null
     * collection leaves both empty.
     */
    override fun setSegments(segments: Collection<Segment>?, parentCollectionArt: String?) {
        mSegments.clear()
        segments?.let(mSegments::addAll)
        onDemandPlaylist = createPlaylist(mSegments, parentCollectionArt)
    }

    override fun addIcyMetadataListener(listener: IcyReader.OnMetadataListener) {
        icyMetadataListeners.add(listener)
    }

    override fun removeIcyMetadataListener(listener: IcyReader.OnMetadataListener) {
        icyMetadataListeners.remove(listener)
    }

    /**
     * An idle local player has nothing to hand over. Otherwise the remote gets the same source,
     * item index and play-when-ready; only on demand does it get the position, since live restarts
     * at the stream's live edge; then the local player stops.
     */
    private fun onRemoteConnected(playerRemote: SbtPlayer) {
        playerRemote.addPlayerListener(mCallbacks)

        if (playerLocal.getPlaybackState() == SbtPlayer.PlaybackState.IDLE) {
            // no need to pass any data
            return
        }

        val itemIndex = playerLocal.getCurrentItemIndex()
        playerRemote.setPlayWhenReady(playerLocal.isPlayWhenReady)

        val mediaSource = playerLocal.getMediaSource()
        if (mediaSource != null) {
            playerRemote.prepare(mediaSource, itemIndex)

            if (isOnDemandMode()) {
                playerRemote.seekTo(playerLocal.position)
            }
        }

        playerLocal.stop()
    }

    /**
     * Callbacks are detached first so the remote player sends no more events; the synthetic ENDED
     * then resets controllers.
     */
    private fun onRemoteDisconnected(playerRemote: SbtPlayer, code: Int) {
        playerRemote.removePlayerListener(mCallbacks)

        // pause local player in any case
        playerLocal.setPlayWhenReady(false)

        // imitate end of playing to ensure that enclosing controllers are updated properly
        mCallbacks.onPlayerStateChanged(SbtPlayer.PlaybackState.ENDED, false)

        // On demand, the local player seeks to the remote's last position; live only tells
        // listeners which station is selected.
        if (isOnDemandMode()) {
            val position = playerRemote.position
            playerLocal.seekTo(position)
            mCallbacks.onSwitchToOnDemand(mSegment)
        } else {
            mCallbacks.onSwitchToLive(mStation)
        }
    }

    /**
     * Any failure to enter the foreground is reported rather than thrown, so playback setup
     * continues.
     */
    private fun ensureServiceIsRunningForeground() {
        try {
            ForegroundService.startForeground(app)
        } catch (e: Exception) {
            GoogleServices.reportCrash(e)
        }
    }

    /**
     * Backups are the station's other streams with a lower bitrate, highest first; with streams of
     * 128, 64 and 32 and 128 selected, the backups are 64 then 32.
     */
    private fun createLiveMediaSourceItem(station: Station, stream: Stream): SbtMediaItem {
        val streamSources = com.annimon.stream.Stream.of(station.streams)
            .filter { LangUtils.intValue(it.bitrate) < LangUtils.intValue(stream.bitrate) }
            .filterNot { it == stream }
            .sortBy { -LangUtils.intValue(it.bitrate) }
            .map(Stream::url)
            .map(Uri::parse)
            .map(::ensureAdsWizzListenerId)
            .toList()

        val mediaInfo: SbtMediaInfo =
            SbtMediaInfo(
                title = station.name,
                subtitle = app.nowPlaying().programName.value,
                imageUri = Uri.parse(getLogoForChromeCast(station)),
            )

        val mediaUri = Uri.parse(stream.url)
        val liveWithAudioUri = ensureAdsWizzListenerId(mediaUri)

        // M3U8 streams are typed ITEM_ON_DEMAND and skip the Triton preparator; other live streams
        // are ITEM_LIVE and run through it when prepared.
        val mediaType = MediaType.inferFrom(liveWithAudioUri)

        return when (mediaType) {
            MediaType.M3U8 -> {
                SbtMediaItem(
                    originalUri = liveWithAudioUri,
                    contentType = ContentType.ITEM_ON_DEMAND,
                    sbtMediaInfo = mediaInfo,
                    backupUrls = streamSources,
                )
            }
            else -> {
                SbtMediaItem(
                    originalUri = liveWithAudioUri,
                    contentType = ContentType.ITEM_LIVE,
                    sbtMediaInfo = mediaInfo,
                    backupUrls = streamSources,
                    onPrepare = Function { uri -> tritonUrlPreparator.invoke(uri) },
                )
            }
        }
    }

    /**
     * Adds the session uid as the listenerid query parameter only when AdWizz is enabled.
     */
    private fun ensureAdsWizzListenerId(streamUri: Uri): Uri =
        if (enabledAdsWizz)
            streamUri.buildUpon()
                .appendQueryParameter("listenerid", appUidProvider.getSessionUid())
                .build()
        else streamUri

    /**
     * Audio wins over video; both items carry the underwriting in metadata and use the shared
     * AD_INFO instance, which onItemTransition checks by reference.
     */
    private fun createAdMediaSourceItem(underwriting: Underwriting): SbtMediaItem? {
        val hasAudioPreroll = underwriting.hasAudioPreroll()
        val hasVideoPreroll = underwriting.hasVideoPreroll()

        return if (hasAudioPreroll) {
            SbtMediaItem(
                originalUri = Uri.parse(underwriting.prerollUrl),
                contentType = ContentType.ITEM_ON_DEMAND,
                sbtMediaInfo = Player.AD_INFO,
                metadata = mapOf("feature.underwriting.METADATA_KEY_UNDERWRITING" to underwriting),
            )
        } else if (hasVideoPreroll) {
            SbtMediaItem(
                originalUri = Uri.parse(PrerollActivity.selectProperVisual(underwriting).visualUrl),
                contentType = ContentType.ITEM_VIDEO,
                sbtMediaInfo = Player.AD_INFO,
                metadata = mapOf("feature.underwriting.METADATA_KEY_UNDERWRITING" to underwriting),
            )
        } else {
            null
        }
    }

    /**
     * Stores the value and forwards it to every registered callback.
     */
    internal fun onSgRewindShiftChanged(sgRewindShiftSeconds: Int) {
        this.sgRewindShiftSeconds = sgRewindShiftSeconds
        mCallbacks.onSgRewindShiftChanged(sgRewindShiftSeconds)
    }

    override fun getCurrentlyPlayingStation(): Station? = mCurrentlyPlayingStation

    override fun setOnSegmentChangeListener(listener: OnSegmentChangedListener?) {
        mOnSegmentChangedListener = listener
    }

    override fun getSegment(): Segment? {
        return mSegment
    }

    /**
     * Acts only in live mode: READY clears SG Rewind seeking and starts or refreshes now-playing
     * polling, while ENDED or IDLE stops it.
     */
    inner class CommonPurposeListener : Player.Callback {

        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
            if (!isLiveMode()) return

            when {
                state === SbtPlayer.PlaybackState.READY -> {
                    SgRewind.setSeeking(false)
                    npSrvReqId = app.nowPlayingLiveData().checkAndSwitch(getStation(), npSrvReqId)
                }

                state === SbtPlayer.PlaybackState.ENDED ||
                state === SbtPlayer.PlaybackState.IDLE -> {
                    app.nowPlayingLiveData().stop(npSrvReqId)
                }

                else -> {
                    // N/A
                }
            }
        }

        /**
         * Preroll analytics run for every item; only items absent from onDemandPlaylist, such as
         * the live stream, get index -1 and are skipped.
         */
        override fun onItemTransition(src: SbtMediaSource, item: SbtMediaItem, index: Int) {
            Dependencies.get().useCaseSendAnalyticOnPrerollUseCase()(item)
            if (item.sbtMediaInfo === Player.AD_INFO) {
                mCallbacks.onPrerollStarted()
                return
            } else {
                val mediaIndex = SbtMediaSources.getIndexByOriginalUri(onDemandPlaylist, item.originalUri)
                if (mediaIndex != -1) {
                    // Uses the playlist index directly in mSegments, which createPlaylist keeps in
                    // the same order.
                    val segment = mSegments[mediaIndex]
                    mSegment = segment
                    mMediaUri = getOnDemandMediaUrl(segment)
                    mCallbacks.onSwitchToOnDemand(segment)

                    mOnSegmentChangedListener?.onSegmentChanged(segment)

                    onStartPlayingSegment(segment, item)
                }
            }
        }

        /**
         * Every error except the embedded-player restriction is shown as a toast.
         */
        override fun onError(error: SbtPlayerException) {
            if (error.details != YtError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) {
                App.toast(Player.getUiErrorMessage(error))
            }
        }
    }

    /**
     * A ClassCastException while stopping or disconnecting is logged and skipped so closing goes
     * on.
     */
    inner class CloseApplicationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                stop()
                disconnectRemote()
            } catch (e: java.lang.ClassCastException) {
                Log.w(TAG, "Ignored exception during app close", e)
            }
        }
    }

    inner class BluetoothConnReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The refresh happens only while playing; paused or idle playback leaves the
            // notification as it is.
            if (isPlaying()) {
                // refresh the playback notification
                app.notification().update(null, null, null, null)
            }
        }
    }

    /**
     * mCallPause records whether a call paused playback, so only those pauses are resumed when the
     * call ends.
     */
    inner class CallStateListener : PhoneStateListener() {

        @Suppress("deprecation")
        private var mCallPause: Boolean = false

        @Suppress("deprecation")
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                // Ringing or off-hook pauses only active playback; live mode pauses the local
                // player directly and keeps audio focus.
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> if (isPlaying()) {
                    if (isOnDemandMode())
                        pause()
                    else
                        playerLocal.setPlayWhenReady(false)
                    mCallPause = true
                }

                // On demand, resuming goes through playOnDemand with the current segment; live
                // sets the local player playing again.
                TelephonyManager.CALL_STATE_IDLE -> if (mCallPause) {
                    mCallPause = false
                    if (isOnDemandMode())
                        playOnDemand(null, null, true)
                    else
                        playerLocal.setPlayWhenReady(true)
                }

                else -> Log.i(TAG, "Unexpected call state:$state")
            }
        }
    }

    /**
     * START also records an ad start; afterwards the local player's current item, if its index is
     * in range, supplies metadata for the underwriting event.
     */
    internal inner class PbsAdsCallback : Player.Callback {
        override fun onAdEvent(adEvent: SbtPlayer.AdEvent) {
            if (adEvent.eventType === SbtPlayer.AdEvent.EventType.START)
                Util.recordAdsStart()

            val item = Funx.optional(playerLocal.mediaSource)
                .flatMap { ms ->
                    val pos = playerLocal.currentItemIndex
                    if (pos < 0 || pos >= ms.size) com.calravel.commons.funx.Optional.empty<SbtMediaItem>()
                    else Funx.optional(ms.getItem(pos))
                }
                .orNull()

            // Throws when the local player has no item at its current index.
            val md = item!!.metadata
            val station = getStation()
            val show = md["METADATA_KEY_PBS_SHOW_TITLE"] as String?
            val show_slug = md["METADATA_KEY_PBS_SHOW_SLUG"] as String?
            val asset = md["METADATA_KEY_PBS_ASSET_TITLE"] as String?
            val asset_slug = md["METADATA_KEY_PBS_ASSET_SLUG"] as String?
            val asset_name = MessageFormat.format("PBS: {0} {1}", show, asset)
            val asset_slug_name = MessageFormat.format("PBS: {0} {1}", show_slug, asset_slug)

            val params = UnderwritingOpParams(
                station?.id?.toString(),
                station?.name,
                asset_slug_name,
                asset_name,
                if (adEvent.adType === SbtPlayer.AdEvent.AdType.PRE) "Video_Pre"
                else if (adEvent.adType === SbtPlayer.AdEvent.AdType.MID) "Video_Mid"
                else "Video_Post",
                "400x300",
                "On_Demand",
                md["METADATA_KEY_AD_LAYOUT"] as String?,
                md["METADATA_KEY_AD_INDEX"] as String?)

            // Only START, SKIP and CLICK send an analytics event.
            when (adEvent.eventType) {
                SbtPlayer.AdEvent.EventType.START -> app.metrics().analytics().underwritingImpression(params)
                SbtPlayer.AdEvent.EventType.SKIP -> app.metrics().analytics().underwritingSkip(params)
                SbtPlayer.AdEvent.EventType.CLICK -> app.metrics().analytics().underwritingClick(params)

                else -> {
                    // N/A
                }
            }
        }
    }

    companion object {
        private const val TAG = "PlayerImpl"

        /**
         * Reuses the item stored by playVideo when there is one, otherwise builds it from segment
         * fields.
         */
        private fun createOnDemandMediaSourceItem(segment: Segment, parentCollectionArt: String?): SbtMediaItem =
            segment.sbtMediaItem as SbtMediaItem? ?: createSbtMediaItem(segment, parentCollectionArt)

        fun isStarted(player: SbtPlayer): Boolean {
            val playbackState = player.playbackState
            return playbackState == SbtPlayer.PlaybackState.READY || playbackState == SbtPlayer.PlaybackState.PREPARING
        }

        /**
         * Paused means prepared and ready but not set to play; playing is the same state with
         * play-when-ready set.
         */
        fun isPaused(player: SbtPlayer) =
            player.playbackState == SbtPlayer.PlaybackState.READY && !player.isPlayWhenReady

        fun isPlaying(player: SbtPlayer) =
            player.playbackState == SbtPlayer.PlaybackState.READY && player.isPlayWhenReady

        /**
         * One item per segment, in iteration order, which keeps playlist indices equal to segment
         * indices.
         */
        internal fun createPlaylist(segments: Iterable<Segment>, parentCollectionArt: String?): SbtMediaSource =
            com.annimon.stream.Stream.of(segments)
                .map { createOnDemandMediaSourceItem(it, parentCollectionArt) }
                .toList()
                .let(SbtMediaSources::of)

        /**
         * Segments with a video url become ITEM_VIDEO, others ITEM_ON_DEMAND.
         */
        private fun createSbtMediaItem(segment: Segment, parentCollectionArt: String?) =
            SbtMediaItem(
                originalUri = Uri.parse(getOnDemandMediaUrl(segment)),
                contentType = if (isVideo(segment)) ContentType.ITEM_VIDEO else ContentType.ITEM_ON_DEMAND,
                sbtMediaInfo = SbtMediaInfo(
                    title = segment.title,
                    subtitle = mediaMetadataSubtitle(segment),
                    imageUri = getImageUrl(segment, parentCollectionArt)?.let(Uri::parse)),
            )

        /**
         * An empty segment image falls back to the parent collection art, which may be null and
         * then leaves imageUri null.
         */
        private fun getImageUrl(segment: Segment, parentCollectionArt: String?) =
            if (LangUtils.isNotEmpty(segment.imageUrl)) segment.imageUrl else parentCollectionArt

        /**
         * A segment with both urls plays video.
         */
        private fun getOnDemandMediaUrl(segment: Segment): String? =
            when {
                isVideo(segment) -> segment.videoUrl
                isAudio(segment) -> segment.audioUrl
                else -> null
            }

        private fun isAudio(segment: Segment) = LangUtils.isNotEmpty(segment.audioUrl)

        private fun isVideo(segment: Segment) = LangUtils.isNotEmpty(segment.videoUrl)

        /**
         * Equal only when both sources exist and hold the same original uris in the same order; a
         * null source always gives false.
         */
        private fun equalsByOriginalUris(mediaSource1: SbtMediaSource?, mediaSource2: SbtMediaSource?) =
            mediaSource1 != null && mediaSource2 != null &&
                Arrays.equals(getUris(mediaSource1), getUris(mediaSource2))

        private fun getUris(source: SbtMediaSource): Array<Uri> =
            source.items
                .map(SbtMediaItem::originalUri)
                .toTypedArray()

        /**
         * Uses formatted authors, then the program title, then an empty string, skipping empty
         * values at each step.
         */
        private fun mediaMetadataSubtitle(segment: Segment): String =
            Optional.ofNullable(segment.formatAuthors())
                .filterNot { it.isEmpty() }
                .or {
                    Optional.ofNullable(segment.program)
                        .map { it.title.orEmpty() }
                        .filterNot { it.isEmpty() }
                }
                .orElse(null) ?: ""

        /**
         * Takes the first non-empty of the station's cast logo, the primary station's cast logo
         * and its large logo; needs an app context and a primary station, and gives "" when all
         * are empty.
         */
        private fun getLogoForChromeCast(station: Station): String {
            val primaryStation = App.ctx()!!.model().getPrimaryStation()!!
            val logoUrl = listOf(
                    station.logoChromecastUrl,
                    primaryStation.logoChromecastUrl,
                    primaryStation.fullLargeLogoUrl)
                .firstOrNull { it.isNeitherNullNorEmpty() }

            return logoUrl ?: ""
        }
    }

    /**
     * READY starts a session only when playback is set to play; ENDED stops it, and other states
     * change nothing.
     */
    private class TritonCallback(private val sessionManager: SessionManager) : Player.Callback {

        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
            if (state === SbtPlayer.PlaybackState.READY && playWhenReady) {
                sessionManager.startSession()
            } else if (state === SbtPlayer.PlaybackState.ENDED) {
                sessionManager.stopSession()
            }
        }
    }
}
