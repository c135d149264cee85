/*
 * Downloads a live audio stream over HTTP into a fixed-size ring buffer and hands out streams that
 * read it back from a chosen distance behind live. listenTo starts an RxJava Completable that runs
 * a blocking read loop on an io thread. The loop writes each chunk into the RingBuffer and reports
 * its size to the TimelineCalculator, while a recovery function retries failed connections and
 * moves through the source's URLs. Progress and failures reach eventHandler as the MSG_ constants.
 * stop ends the playback and resets the buffer and both calculators, which PositionCalculator also
 * reads.
 */
package com.calravel.player.live;

import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.calravel.commons.alg.lcsstr.DetectCommonDataStream;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.Config;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.stream.icy.IcyInputStream;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.player.util.playlist.Playlists;
import com.calravel.player.util.playlist.TrackInfo;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;

import org.reactivestreams.Publisher;

public class LiveStreamReader {

  private static final String TAG = "LiveStreamReader";

  /**
   * The value InputStream.read returns at end of stream.
   */
  private static final int EOS = -1;

  /* messages sent to the event handler */
  static final int MSG_BUFFERING = 1;
  static final int MSG_TRACK_POSITION = 2;
  static final int MSG_ERROR_CONNECTION_LOST = 3;
  static final int MSG_ERROR_CONNECTION_FAIL = 4;
  static final int MSG_LIVE_EDGE_REACHABLE = 5;

  private final Config config;
  final Handler eventHandler;

  /**
   * Derived from config.packetSize and given to both the ring buffer and the timeline calculator,
   * so byte offsets computed by one match positions in the other.
   */
  private final int ringBufferSize;

  private final RingBuffer ringBuffer;
  private final TimelineCalculator timelineCalculator;
  private final PositionCalculator positionCalculator;

  /**
   * Index into source.getAllUrls() of the URL being tried; run sets it back to 0 and recovery
   * advances it.
   */
  private int urlIndex = 0;
  private SbtMediaItem source;

  /**
   * Volatile because callers set it while the io thread's read loop and the recovery function read
   * it.
   */
  private volatile boolean running = false;
  /**
   * Starts as an already-disposed Disposable, so stop has something to dispose before any
   * listenTo.
   */
  private Disposable entirePlayback = Disposable.disposed();

	private final boolean resetOnAttemptFailure;

  private IcyReader.OnMetadataListener icyMetadataListener;

  /**
   * Bytes still to read before MSG_LIVE_EDGE_REACHABLE is posted; 0 disables the trigger. It is
   * set from pause calls and read by the read loop.
   */
  private volatile int triggerBytesNumber = 0;
  private int triggerBytesCount = 0;

  public LiveStreamReader(Config config, Handler eventHandler, boolean resetOnAttemptFailure) {
    this.config = config;
    this.eventHandler = eventHandler;
    this.resetOnAttemptFailure = resetOnAttemptFailure;

    this.ringBufferSize = Utils.calcRingBufferSize(config.packetSize);
    this.ringBuffer = new RingBuffer(this.ringBufferSize);
    // The callback's argument is ignored; any call sets up the live-edge gap in the position
    // calculator.
    this.timelineCalculator = new TimelineCalculator(ringBufferSize, config.packetSize, i -> onDurationFound());
    this.positionCalculator = new PositionCalculator(config, ringBuffer, timelineCalculator);
  }

  private void onDurationFound() {
    positionCalculator.doInitialSetupWhenWeEstimateBufferDuration();
  }

  public void listenTo(SbtMediaItem source) {
    // A second call while running is ignored, so stop must come first to switch sources.
    if (running) {
      return;
    }
    running = true;
    this.source = source;
    run();
  }

  public void enterPauseMode() {
    positionCalculator.enterPauseMode();

    // The reader sits offsetForShift bytes behind the writer, so the writer can add ringBufferSize
    // minus that before it overwrites the paused read point. For example, with a 1000-byte buffer
    // and an offset of 300, the trigger is armed for 700 bytes.
    int offsetForShift = timelineCalculator.calcOffsetForShift(positionCalculator.getDistanceToLive());
    int bytesTillTheEndOfBuffer = ringBufferSize - offsetForShift;
    enableTriggerOnBytesCount(bytesTillTheEndOfBuffer);
  }

  public void exitPauseMode() {
    positionCalculator.exitPauseMode();
    resetTriggerOnBytesCount();
  }

  private void run() {
    // counter counts failed attempts on the current URL. streamingStartTime holds the moment of
    // the latest attempt. Both are shared by the recovery function and the Rx chain.
    AtomicInteger counter = new AtomicInteger(0);
    AtomicLong streamingStartTime = new AtomicLong(0);

    urlIndex = 0;

    Function<Throwable, Publisher<?>> recovery = cause -> {
      Log.w(TAG, "Recovery: Failed on attempt #" + counter.get() + ". Reason: " + cause.getMessage(), cause);

      eventHandler.obtainMessage(MSG_ERROR_CONNECTION_LOST, cause).sendToTarget();

      long disconnectTime = System.currentTimeMillis();
      long streamingEstablishedLastTime = disconnectTime - streamingStartTime.get();
      // A connection that stayed up longer than the threshold counts as a fresh failure, so the
      // attempt count restarts on the same URL.
      if (streamingEstablishedLastTime > config.timeThresholdOfSuccessIndication) {
        Log.i(TAG, "Recovery: first error in a while");
        counter.set(0);
      } else if (counter.get() + 1 == config.maxRetryAttemptsCount && urlIndex < source.getAllUrls().size()) {
        Log.i(TAG, "Recovery: try next url");
        counter.set(0);
        urlIndex++;
      } else {
        counter.incrementAndGet();
      }

      // Emitting the timer makes retryWhen resubscribe after the delay. An error ends the chain
      // and reaches the error consumer in run.
      if (isRunning() && counter.get() < config.maxRetryAttemptsCount && urlIndex < source.getAllUrls().size()) {
        return Flowable.timer(config.timeToWaitBeforeConnectionRetry, TimeUnit.MILLISECONDS);
      } else {
        return Flowable.error(cause);
      }
    };

    // A partial wake lock keeps the CPU running for the download while the chain is subscribed.
    PowerManager powerManager = ContextCompat.getSystemService(BaseApp.getInstance(), PowerManager.class);
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiveStreamReader:wakelock");

    // With resetOnAttemptFailure the buffers are reset on every attempt; without it they are kept
    // and each new connection is joined onto what is buffered.
    Completable playback = Completable.fromAction(() -> listen(resetOnAttemptFailure))
        .subscribeOn(Schedulers.io())
        .doOnSubscribe(disposable -> streamingStartTime.set(System.currentTimeMillis()))
        .retryWhen(errors -> errors.flatMap(recovery::apply))
        .doOnSubscribe(disposable -> wakeLock.acquire())
        .doFinally(wakeLock::release);

    // streamingStartTime is set above retryWhen, so it is set again on every retry. The wake lock
    // is acquired below retryWhen, so it is taken once and released when the whole chain ends. A
    // normal return from listen, at end of stream or after stop, completes the chain with no
    // retry.
    entirePlayback = playback.subscribe(
        () -> {
        },
        cause -> {
          Log.w(TAG, "Recovery: unable to recover. Last cause: " + cause.getMessage(), cause);

          eventHandler.obtainMessage(MSG_ERROR_CONNECTION_FAIL, cause).sendToTarget();
        });
  }

  private void listen(boolean init) throws IOException, URISyntaxException {
    /* init buffers */
    if (init) {
      ringBuffer.reset();
      timelineCalculator.reset();
    }

    // When stopped it returns without connecting, which completes the chain.
    if (!isRunning()) {
      return;
    }

    // An empty URL list makes get throw. Recovery turns that into a final error because urlIndex
    // is not below the size.
    Uri url = this.source.getAllUrls().get(urlIndex);
    try (InputStream connection = openStream(url, this.source.getOnPrepare())) {
      // When buffers are kept, the new connection is passed to DetectCommonDataStream along with a
      // copy of up to the last 200 KiB already buffered and 4096. getLastBytes requires 200 KiB to
      // be no more than the ring buffer size.
      try (InputStream icyStream = init ?
          connection :
          new DetectCommonDataStream(connection, ringBuffer.getLastBytes(200 * 1024), 4096)) {
        eventHandler.sendEmptyMessage(MSG_BUFFERING);
        // This timestamp, set on each attempt, drives PositionCalculator.getBufferPercentage.
        positionCalculator.bufferingStartTime = SystemClock.elapsedRealtime();

        // Posted on every attempt, delayed by minDistanceToLive milliseconds; stop removes any
        // still pending.
        eventHandler.sendEmptyMessageDelayed(MSG_TRACK_POSITION, config.minDistanceToLive);

        Log.d("TRACK_PLAYER_START", "MSG_BUFFERING sent");
        byte[] buffer = new byte[config.readBufferSize];
        while (isRunning()) {
          int readBytes = icyStream.read(buffer);
          // A read that returns after stop() has disposed this playback ends it, though a later
          // listenTo may have set running again.
          if (readBytes == EOS || Thread.currentThread().isInterrupted()) {
            break;
          }
          // The chunk goes into the ring buffer before its size advances the timeline, whose byte
          // count getInputStream turns into offsets.
          ringBuffer.write(buffer, 0, readBytes);
          timelineCalculator.onBytesTransferred(readBytes);

          // The message goes out on the first read after the count has reached the target, so it
          // can come up to one read late. With a target of 700 and 512-byte reads, the count goes
          // to 512 and then 1024, and the third read sends it.
          if (triggerBytesNumber > 0) {
            if (triggerBytesCount < triggerBytesNumber) {
              triggerBytesCount += readBytes;
            } else {
              eventHandler.sendEmptyMessage(MSG_LIVE_EDGE_REACHABLE);
              resetTriggerOnBytesCount();
            }
          }
        }
      }
    }
  }

  /**
   * onPrepare rewrites the URI before it is resolved through Playlists into a list of tracks,
   * which are tried from the first.
   */
  private InputStream openStream(Uri uri, Function<Uri, Uri> onPrepare) throws IOException, URISyntaxException, IllegalArgumentException {
    uri = onPrepare.apply(uri);
    return getInputStream(Playlists.getTracksFromPlaylist(uri.toString()).getTracks(), 0, null);
  }

  /**
   * Tries tracks in order, starting at trackIndex. Any exception moves on to the next track and
   * carries the failure as the cause. Past the last track it throws with the last failure as
   * cause, or with a null cause if the list is empty.
   */
  private InputStream getInputStream(List<TrackInfo> tracks, int trackIndex, Exception cause) throws IOException {
    if (trackIndex == tracks.size()) {
      /* no more tracks, the last one has been failed */
      throw new IOException("Can't open any track.", cause);
    }

    String url = null;
    try {
      url = tracks.get(trackIndex).url.toExternalForm();
      Response connection = Httpx.request(url)
          .addHeader("icy-metadata", "1")
          .execute();

      // A failed response is closed before throwing; the catch below then moves on to the next
      // track.
      if (!connection.isSuccessful()) {
        connection.close();
        throw new IOException("Connection error: " + connection);
      }

      // A missing icy-metaint header defaults to 0, which returns the raw body stream. A positive
      // interval wraps the body in IcyInputStream.
      int icyMetaInt = LangUtils.intValue(LangUtils.parseIntegerQuietly(connection.header("icy-metaint", "0")));

      InputStream inputStream = connection.body().byteStream();
      return icyMetaInt > 0 ? new IcyInputStream(inputStream, icyMetaInt, obtainIcyReader(icyMetadataListener)) : inputStream;
    } catch (Exception e) {
      Log.i(TAG, "Exception while loading track. index=" + trackIndex + " url=" + url, e);
      return getInputStream(tracks, trackIndex + 1, e);
    }
  }

  /**
   * The listener is read when a connection opens. A null listener gives a null reader, and a
   * listener set later applies only to later connections.
   */
  private static IcyReader obtainIcyReader(IcyReader.OnMetadataListener icyMetadataListener) {
    return icyMetadataListener == null ? null : new IcyReader(icyMetadataListener);
  }

  public void stop() {
    // The read loop sees this flag only between reads. Disposing the playback ends its retries,
    // releases its wake lock and interrupts its thread, so a blocked read that returns later ends
    // the loop without writing.
    this.running = false;
    entirePlayback.dispose();

    // Done after dispose, so the pending position message is dropped and the buffer, timeline and
    // position start empty for the next listenTo.
    eventHandler.removeMessages(MSG_TRACK_POSITION);
    ringBuffer.reset();
    timelineCalculator.reset();
    positionCalculator.reset();
    resetTriggerOnBytesCount();
  }

  /**
   * Turns a distance behind live in milliseconds into a byte offset behind the write position. Per
   * ShiftableInputStream, an offset beyond what is written starts at index 0 before the buffer is
   * full, or wraps once it is full.
   */
  public InputStream getInputStream(long distanceToLive) {
    int offsetForShift = timelineCalculator.calcOffsetForShift(distanceToLive);
    return ringBuffer.createInputStream(offsetForShift);
  }

  /**
   * Starts at the oldest byte still held, so reading covers everything buffered.
   */
  public InputStream getInputStreamFromBeginning() {
    return ringBuffer.createInputStreamBeginning();
  }

  private void enableTriggerOnBytesCount(int bytesCount) {
    this.triggerBytesNumber = bytesCount;
  }

  private void resetTriggerOnBytesCount() {
    this.triggerBytesNumber = 0;
    this.triggerBytesCount = 0;
  }

  public PositionCalculator getPositionCalculator() {
    return positionCalculator;
  }

  public TimelineCalculator getTimelineCalculator() {
    return timelineCalculator;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Takes effect only for connections opened after this call.
   */
  public void setIcyMetadataListener(IcyReader.OnMetadataListener icyMetadataListener) {
    this.icyMetadataListener = icyMetadataListener;
  }

}
