/*
 * Joins a Recorder and a Player over one file and reports a single state: recording comes before
 * replaying, and otherwise idle. Each toggle turns the other one off first or refuses while it is
 * on. Recording subscriptions are collected in takes and the optional auto-stop timer in limit;
 * reset disposes both and turns everything off.
 */
package com.calravel.pma.feature.messagerecording.data

import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder.State
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Records from the microphone into [record] with [Recorder] and replays it with [Player]; a take
 * stops by itself after [maxDurationMs] when that is given.
 */
class AndroidVoiceRecorder(
    private val context: Context,
    private val maxDurationMs: Long?,
    override val record: File,
    callback: VoiceRecorder.Callback,
) : VoiceRecorder {

    private val recorder = Recorder(record, callback).apply {
        // The file is named for MPEG-4, so the take is written as MPEG-4 with AAC.
        config = RecorderConfig(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, config.sampleRate, config.bitRate)
    }
    private val player = Player(record, callback)
    private val takes = CompositeDisposable()
    private var limit: Disposable? = null

    override val state: State get() = stateOf(recorder.isOn, player.isOn)

    override val stateUpdates: Observable<State> =
        Observable.combineLatest(recorder.updates(), player.updates(), ::stateOf).distinctUntilChanged()

    override fun toggleRecording() {
        // Any pending auto-stop is dropped whether this call starts or stops a take, so an old
        // timer can't end a new take.
        limit?.dispose()
        if (recorder.isOn) return recorder.turnOff()
        player.turnOff()
        // Errors are only logged; the Maybe's value is ignored.
        takes.add(recorder.turnOn().subscribe({}, { Log.w(TAG, "Recording failed", it) }))
        // The timer is armed only if turnOn left the recorder on. With maxDurationMs of 60000, it
        // calls turnOff on the main thread after a minute.
        if (maxDurationMs != null && recorder.isOn) {
            limit = Completable.timer(maxDurationMs, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(recorder::turnOff)
        }
    }

    override fun toggleReplay() {
        // Replay needs an idle recorder and an existing file; otherwise the call does nothing.
        if (player.isOn) player.turnOff()
        else if (!recorder.isOn && record.exists()) player.turnOn().subscribe()
    }

    /**
     * No Uri is given while a take is being written or before any file exists.
     */
    override fun getRecordUri(): Uri? =
        if (recorder.isOn || !record.exists()) null
        else FileProvider.getUriForFile(context, AUTHORITY, record)

    override fun tuneRecorder(): Completable = Completable.fromAction {
        // Both checks throw IllegalStateException inside fromAction, so a subscriber receives the
        // message as an error.
        check(context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) { "No microphone" }
        check(ContextCompat.checkSelfPermission(context, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            "No permission to record audio"
        }
    }

    override fun reset() {
        limit?.dispose()
        takes.clear()
        recorder.turnOff()
        player.turnOff()
    }

    private companion object {
        const val TAG = "AndroidVoiceRecorder"

        /** The app's file provider (AndroidManifest.xml), which lends recordings to the e-mail app. */
        const val AUTHORITY = "com.calravel.pra.kera.recordings"

        fun stateOf(recording: Boolean, replaying: Boolean) = when {
            recording -> State.RECORDING
            replaying -> State.REPLAYING
            else -> State.IDLE
        }
    }
}
