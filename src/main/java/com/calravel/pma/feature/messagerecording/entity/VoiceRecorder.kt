package com.calravel.pma.feature.messagerecording.entity

import android.net.Uri
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.File

/**
 * A voice message: recorded from the microphone into [record] and played back from it, one at a time.
 */
interface VoiceRecorder {

    /**
     * RECORDING and REPLAYING never hold together: one take or one replay at a time.
     */
    enum class State { IDLE, RECORDING, REPLAYING }

    /** Hears the failures of capture and playback; both do nothing unless overridden. */
    interface Callback {
        fun onCaptureError() {}
        fun onPlaybackError() {}
    }

    /** The file the message is recorded into. */
    val record: File

    /**
     * The state now; stateUpdates gives the same value and then each change.
     */
    val state: State

    /** The state now, then each change. */
    val stateUpdates: Observable<State>

    /** Starts a new take (stopping a replay), or stops the take under way. */
    fun toggleRecording()

    /** Plays the recorded message, or stops its replay. */
    fun toggleReplay()

    /** The recorded message for another app to read, or null while there is none or it is being recorded. */
    fun getRecordUri(): Uri?

    /** Completes when the device can record; fails with the reason otherwise. */
    fun tuneRecorder(): Completable

    /** Stops recording and replay. */
    fun reset()
}
