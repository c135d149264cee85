/*
 * Records microphone audio into one file with MediaRecorder and tracks each take as a Computation
 * held in a BehaviorSubject. A take goes idle, then running, then success with the file or failure
 * with the error, then idle again. turnOn starts a take and returns a Maybe that waits on that
 * subject for the outcome. turnOff stops the recorder, which is what delivers the file to that
 * Maybe. Listeners on updates only see the running flag.
 */
package com.calravel.pma.feature.messagerecording.data;

import android.media.MediaRecorder;
import android.util.Log;

import com.calravel.pma.feature.messagerecording.data.util.Computation;
import com.calravel.pma.feature.messagerecording.data.util.Toggleable;
import com.calravel.pma.feature.messagerecording.entity.VoiceRecorder;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;

/**
 * Performs media recording using {@link MediaRecorder}. Also, reports capture errors.
 */
public class Recorder extends Toggleable {
    private static final String TAG = "Recorder";
    private static final int BIT_RATE_128K = 128000;


    private final File file;
    private MediaRecorder recorder;
    /**
     * Read only when a take starts, so setConfig affects the next turnOn and not a take already in
     * progress.
     */
    private RecorderConfig config = new RecorderConfig(
            MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT, 44100, BIT_RATE_128K);
    private final VoiceRecorder.Callback callback;

    private final BehaviorSubject<Computation<?, File, ? extends Throwable>> state = BehaviorSubject.createDefault(
            Computation.idle()
    );

    public Recorder(File file, VoiceRecorder.Callback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public Observable<Boolean> updates() {
        // Success and the idle that follows it both map to false, so distinctUntilChanged emits a
        // single false for them.
        return getStates().map(Computation::isRunning)
                .distinctUntilChanged();
    }

    @Override
    public boolean isOn() {
        return getState().isRunning();
    }

    @Override
    public Maybe<File> turnOn() {
        // When a take is already running, no second recorder is made and the caller just gets a
        // Maybe on the current take.
        if (!getState().isRunning()) {
            state.onNext(Computation.running());

            try {
                startRecorder();
            } catch (Exception e) {
                state.onNext(Computation.failure(e));
                recorderRelease();
            }
        }
        // Also reached when start failed: the subject replays the failure, so the returned Maybe
        // errors at once.
        return waitNextResults(state);
    }

    @Override
    public void turnOff() {
        if (recorder == null) return;

        try {
            recorder.stop();
            // Success is pushed before idle so that a Maybe from turnOn, which skips idle states,
            // sees the file first.
            state.onNext(Computation.success(file));
        } catch (final IllegalStateException e) {
            // In this branch only the idle state below is pushed.
            Log.w(TAG, "stop called before start", e);
        } catch (final RuntimeException e) {
            Log.w(TAG, "stop failed. clean output", e);
            state.onNext(Computation.failure(e));
            callback.onCaptureError();
        }

        // Idle resets the state so isOn turns false and the next turnOn starts a new take.
        state.onNext(Computation.idle());
        recorderRelease();
    }

    private Computation<?, File, ?> getState() {
        return state.getValue();
    }

    private void startRecorder() throws IOException {
        recorder = new MediaRecorder();
        setupRecorderConfig(recorder, config, file.getPath());
        // An error after start releases the recorder before publishing the failure, so a later
        // turnOff finds a null recorder and returns early.
        recorder.setOnErrorListener((mediaRecorder, what, extra) -> {
            recorderRelease();
            state.onNext(Computation.failure(error(what, extra)));
        });
        recorder.prepare();
        recorder.start();
    }


    private void recorderRelease() {
        if (recorder == null) return;

        // The listener is detached first so that the recorder being torn down no longer reaches
        // this object.
        recorder.setOnErrorListener(null);
        recorder.reset();
        recorder.release();
        recorder = null;
    }

    private static RecorderException error(final int what, final int extra) {
        return new RecorderException(what, extra);
    }

    private static <T> Maybe<T> waitNextResults(BehaviorSubject<? extends Computation<?, T, ? extends Throwable>> subject) {
        // Maybe.fromObservable takes the first item that arrives. Running states are filtered out
        // and idle ones map to nothing, so the Maybe finishes on the first success or failure.
        return Maybe.fromObservable(
                subject.filter(Computation::isNotRunning)
                        .flatMap(computation -> {
                            if (computation.isIdle()) {
                                return Observable.empty();
                            } else if (computation.isFailed()) {
                                return Observable.error(computation.getError());
                            } else if (computation.isSuccess()) {
                                return Observable.just(computation.getData());
                            } else {
                                return Observable.error(UnsupportedOperationException::new);
                            }
                        }));
    }

    private static void setupRecorderConfig(MediaRecorder recorder, RecorderConfig config, String path) {
        // MediaRecorder needs the source set before the output format, and the format set before
        // the encoder and its rates.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(config.getOutputFormat());
        recorder.setOutputFile(path);
        recorder.setAudioEncoder(config.getAudioEncoder());
        recorder.setAudioSamplingRate(config.getSampleRate());
        recorder.setAudioEncodingBitRate(config.getBitRate());
    }

    private Observable<Computation<?, File, ? extends Throwable>> getStates() {
        return state;
    }

    public RecorderConfig getConfig() {
        return config;
    }

    public void setConfig(RecorderConfig config) {
        this.config = config;
    }
}
