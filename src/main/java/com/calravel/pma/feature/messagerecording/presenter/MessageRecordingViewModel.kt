/*
 * Runs a screen that records a voice message, or takes a captured or browsed video, and sends it
 * to an email request. One record mode is active at a time, and every click handler branches on
 * it. In audio mode, clicks go to the voice recorder. In the video modes, clicks post navigation
 * events for the UI to act on. Recorder state updates are observed on the main thread and turned
 * into toggle and enablement LiveData. The video modes derive the same values only from whether a
 * video Uri is known. All subscriptions share one CompositeDisposable, which is disposed in
 * onCleared before the recorder is reset.
 */
package com.calravel.pma.feature.messagerecording.presenter

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.calravel.R
import com.calravel.commons.extension.android.content.res.Res
import com.calravel.pma.feature.messagerecording.data.AndroidVoiceRecorder
import com.calravel.pma.feature.messagerecording.data.AudioRecordingHelper
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder.State.RECORDING
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder.State.REPLAYING
import com.calravel.pma.feature.messagerecording.interactor.EnsurePlayerPauseWhenRecordingUseCase
import com.calravel.pma.feature.messagerecording.view.adjustRecordFileName
import com.calravel.pma.feature.messagerecording.view.MessageRecordingFragment
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@HiltViewModel
class MessageRecordingViewModel @Inject constructor(
    @ApplicationContext app: Context,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    companion object {
        /**
         * Replaces [oldDisposable] with [newDisposable] inside [cd] and returns [newDisposable].
         */
        fun setInComposite(cd: CompositeDisposable, oldDisposable: Disposable?, newDisposable: Disposable): Disposable {
            // CompositeDisposable.remove also disposes the old subscription, so repeated calls
            // leave only the newest one running and tracked.
            if (oldDisposable != null)
                cd.remove(oldDisposable)
            cd.add(newDisposable)
            return newDisposable
        }

        /**
         * Log tag used by onError.
         */
        private const val TAG = "MessageRecordingVM"
    }

    /**
     * Payload of navigateEmail; attachment is the recorder's file Uri in audio mode, or videoUri
     * in the video and browse modes.
     */
    class EmailNavRequest(
        val receiver: String,
        val subject: String,
        val text: CharSequence,
        val attachment: Uri,
    )

    /** UI decide this to work with audio or video capture. */
    enum class RecordMode {
        /**
         * VIDEO and BROWSE share replay, send and button logic; they differ only in which
         * navigation event they fire.
         */
        AUDIO, VIDEO, BROWSE
    }

    /**
     * Used as the email subject suffix and body text. The question read in init is a local that
     * only names the audio file and does not set this property.
     */
    var question: CharSequence? = null
    /**
     * When null, sending falls back to the publish email string resource.
     */
    private var receiver: String? = null
    /**
     * Set only by onUserCapturedVideo; whether it is non-null is all the video modes use to enable
     * their buttons.
     */
    private var videoUri : Uri?= null
    /**
     * The current tuneRecorder subscription, kept so the next check() can remove it from the
     * composite.
     */
    private var tuning: Disposable? = null

    private val disposables = CompositeDisposable()
    /**
     * Starts as AUDIO, matching the initial switch values: audio true, video and browse false.
     */
    private var recordMode = RecordMode.AUDIO

    private val _messages = MutableLiveData<String>()
    val messages: MutableLiveData<String> get() = _messages

    private val _recordToggle = MutableLiveData(false)
    val recordToggle get() = _recordToggle

    /**
     * Stays false until the first recorder state or a captured video arrives.
     */
    private val _buttonsEnabled = MutableLiveData(false)
    val buttonsEnabled: MutableLiveData<Boolean> get() = _buttonsEnabled

    private val _replayToggle = MutableLiveData(false)
    val replayToggle get() = _replayToggle

    private val _navigateEmail = MutableLiveData<EmailNavRequest>()
    val navigateEmail : MutableLiveData<EmailNavRequest> get()= _navigateEmail

    /**
     * Unit events only signal that the UI should open the video recorder or picker.
     */
    private val _navigateVideoRecorder = MutableLiveData<Unit>()
    val navigateVideoRecorder : MutableLiveData<Unit> get()= _navigateVideoRecorder

    private val _navigateVideoPlayer = MutableLiveData<Uri>()
    val navigateVideoPlayer : MutableLiveData<Uri> get()= _navigateVideoPlayer

    private val _navigateVideoPicker = MutableLiveData<Unit>()
    val navigateVideoPicker : MutableLiveData<Unit> get()= _navigateVideoPicker

    /** Whether the audio mode switch is selected. */
    private val _audioModeSwitchEnabled = MutableLiveData<Boolean>(true)
    val audioModeSwitchEnabled : MutableLiveData<Boolean> get()=_audioModeSwitchEnabled

    /** Whether the video recording mode switch is selected. */
    private val _videoModeSwitchEnabled = MutableLiveData<Boolean>(false)
    val videoModeSwitchEnabled : MutableLiveData<Boolean> get()=_videoModeSwitchEnabled

    /** Whether the video browse mode switch is selected. */
    private val _browseModeSwitchEnabled = MutableLiveData<Boolean>(false)
    val browseModeSwitchEnabled : MutableLiveData<Boolean> get()=_browseModeSwitchEnabled

    private val voiceRecorder: VoiceRecorder
    private val ensurePlayerPauseWhenRecordingUseCase: EnsurePlayerPauseWhenRecordingUseCase

    init {
        // A non-positive limit means the recording has no duration limit.
        val maxDurationSec = Res.intg(R.integer.message_recording_duration_limit_sec)
        // A limit of 60 seconds becomes 60000 ms. A limit of 0 or less maps to null, so the
        // recorder gets no limit.
        val maxDurationMilliSec = TimeUnit.SECONDS.toMillis(maxDurationSec.toLong()).let { if (it > 0) it else null }

        // The key is the Arguments class's qualified name plus ".question". A missing argument
        // falls back to "audio_record", which, with the current time, names the MPEG-4 file.
        val question = savedStateHandle.get<String>(MessageRecordingFragment.Arguments::class.qualifiedName + ".question") ?: "audio_record"
        val file = AudioRecordingHelper.file(app, "${question.adjustRecordFileName(LocalDateTime.now())}.${AudioRecordingHelper.extensionPartFor(MediaRecorder.OutputFormat.MPEG_4)}")
        val recorderCallback = object : VoiceRecorder.Callback {}
        voiceRecorder = AndroidVoiceRecorder(app, maxDurationMilliSec, file, recorderCallback)
        // updateView sets LiveData values directly, so state updates must be delivered on the main
        // thread.
        disposables.add(
            voiceRecorder.stateUpdates
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::updateView)
        )

        val action: () -> Unit = {}
        // Built after voiceRecorder because the use case takes the recorder.
        ensurePlayerPauseWhenRecordingUseCase = EnsurePlayerPauseWhenRecordingUseCase(voiceRecorder, action)
    }

    fun setReceiver(receiver: String?) {
        this.receiver = receiver
    }

    fun onUserClickAudioModeSwitch() {
        _audioModeSwitchEnabled.value = true
        _videoModeSwitchEnabled.value = false
        _browseModeSwitchEnabled.value = false
        recordMode = RecordMode.AUDIO

        setMsg("Switch to AUDIO")
        // Re-renders from the recorder's current state, since the video modes may have cleared the
        // toggles.
        updateView(voiceRecorder.state)
    }

    fun onUserClickVideoModeSwitch() {
        _audioModeSwitchEnabled.value = false
        _videoModeSwitchEnabled.value = true
        _browseModeSwitchEnabled.value = false
        recordMode = RecordMode.VIDEO

        setMsg("Switch to VIDEO")
        updateButtonsForVideoMode()
    }

    fun onUserClickBrowseModeSwitch() {
        _audioModeSwitchEnabled.value = false
        _videoModeSwitchEnabled.value = false
        _browseModeSwitchEnabled.value = true
        recordMode = RecordMode.BROWSE

        setMsg("Switch to Browse")
        updateButtonsForVideoMode()
        // Browse mode opens the picker right away rather than waiting for a record click.
        _navigateVideoPicker.value = Unit
    }

    fun onUserClickRecordToggle() {
        when (recordMode) {
            RecordMode.AUDIO -> {
                voiceRecorder.toggleRecording()
                // Runs after the toggle so the use case sees the recorder's new state.
                ensurePlayerPauseWhenRecordingUseCase()
            }
            RecordMode.VIDEO -> {
                _navigateVideoRecorder.value = Unit
                updateButtonsForVideoMode()
            }
            RecordMode.BROWSE -> {
                _navigateVideoPicker.value = Unit
                updateButtonsForVideoMode()
            }
        }
    }

    fun onUserClickReplayToggle() {
        when (recordMode) {
            RecordMode.AUDIO -> voiceRecorder.toggleReplay()
            RecordMode.VIDEO,
            RecordMode.BROWSE -> videoUri?.let {
                _navigateVideoPlayer.value = it
            }
        }
    }

    fun onUserClickSendButton() {
        val record: Uri? = when (recordMode) {
            RecordMode.AUDIO -> voiceRecorder.getRecordUri()
            RecordMode.VIDEO,
            RecordMode.BROWSE -> videoUri
        }
        // Without a recording or video, no email request is posted.
        if ( record == null) {
            return
        }

        // A subject string "Message" and question "Q" give "Message - Q". A blank or null question
        // is dropped, leaving "Message". Longer results are cut to 100 characters plus an
        // ellipsis.
        navigateEmail.value = EmailNavRequest(
            receiver = receiver ?: Res.str(R.string.message_recording_publish_email),
            subject = listOf(
                Res.str(R.string.message_recording_publish_subject),
                question,
            ).filterNot { it.isNullOrBlank() }.joinToString(" - ").truncate(100),
            text = question ?: "",
            attachment = record,
        )
    }

    /**
     * A 120-character string with limit 100 yields its first 100 characters plus "…", 101 in
     * total. Strings at or under the limit are returned unchanged.
     */
    private fun String.truncate(limit: Int, ellipsis: String = "\u2026") =
        if (length > limit) substring(0, limit) + ellipsis else this

    /**
     * Stores the Uri for both VIDEO and BROWSE, so replay and send can use it.
     */
    fun onUserCapturedVideo(videoUri: Uri) {
        this.videoUri = videoUri

        updateButtonsForVideoMode()
    }

    fun check() {
        // Each call replaces the previous tuning subscription. Success and failure are both
        // reported through setMsg.
        val newTuning = voiceRecorder.tuneRecorder()
            .subscribe(
                { setMsg("Found.") },
                ::onError
            )

        tuning = setInComposite(disposables, tuning, newTuning)
    }

    override fun onCleared() {
        // Disposing first stops state updates from reaching updateView before the recorder is
        // reset.
        disposables.dispose()
        voiceRecorder.reset()
    }

    private fun onError(error: Throwable) {
        Log.e(TAG, "VoiceRecorder Service error", error)

        setMsg("Error:" + error.message)
    }

    private fun updateView(state: VoiceRecorder.State) {

        when (recordMode) {
            RecordMode.AUDIO -> {
                _recordToggle.value = state == RECORDING
                _replayToggle.value = state == REPLAYING

                // Replay and send stay disabled while recording, and until the record file exists
                // on disk.
                _buttonsEnabled.value = voiceRecorder.record.exists() && state != RECORDING
            }
            RecordMode.VIDEO,
            RecordMode.BROWSE -> updateButtonsForVideoMode()
        }
    }

    private fun updateButtonsForVideoMode() {
        val buttonsEnabled = videoUri!=null

        // Video recording happens on another screen, so the record toggle is always shown as off
        // here.
        _recordToggle.value = false
        _buttonsEnabled.value = buttonsEnabled
    }

    /**
     * Receives the status texts from the mode switches, check and onError.
     */
    private fun setMsg(msg: String) {
    }
}
