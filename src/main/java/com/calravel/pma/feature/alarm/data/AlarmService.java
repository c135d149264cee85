package com.calravel.pma.feature.alarm.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.calravel.App;
import com.calravel.player.SbtPlayer;
import com.calravel.pma.feature.player.Player;
import com.calravel.rbm.data.Station;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The radio alarm: when its broadcast arrives the app starts to wake the listener with the
 * station, and keeps the device and Wi-Fi awake while it does.
 */
@Singleton
public class AlarmService {

    public static final String ACTION_ALARM = App.keys.action("ALARM");
    /**
     * Both locks end after ten minutes: the wake lock through its own timeout, the Wi-Fi lock
     * through a delayed release.
     */
    private static final long LOCK_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

    /** Set when an alarm went off, until its station plays; the start gate then asks for nothing. */
    public static boolean shouldPlayAlarm;

    private Context context;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Inject
    public AlarmService() {
    }

    public void register(Context context) {
        this.context = context.getApplicationContext();
        // the program reminders' alarms carry their manager's target (App's "ProgramManager") as a
        // category, and a broadcast reaches only a filter that holds each of its categories
        IntentFilter filter = new IntentFilter(ACTION_ALARM);
        filter.addCategory("ProgramManager");
        // Not exported, so other apps' broadcasts don't reach this receiver.
        ContextCompat.registerReceiver(this.context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Set before acquireLocks, which does nothing while the flag is clear.
                shouldPlayAlarm = true;
                acquireLocks();
                // ignoreElements waits for the initialization to complete, then playLive runs on
                // the main thread.
                App.ctx().getInitialization().getState().ignoreElements()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(AlarmService.this::playLive);
                // Brings the app's launch activity up so the start flow runs; a package with no
                // launch intent skips this.
                Intent start = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                if (start != null) ctx.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** Once the start completes, plays the live station; the flag stays until it plays. */
    private void playLive() {
        Player player = App.getAudioService();
        Station station = App.ctx().model().getLiveSelectedStation();
        // With no selected live station nothing plays, and the flag stays set.
        if (station == null) return;
        player.addCallback(new Player.Callback() {
            @Override
            public void onPlayerStateChanged(SbtPlayer.PlaybackState state, boolean playWhenReady) {
                // At the first state change with the player playing, the flag clears and the
                // callback removes itself.
                if (!player.isPlaying()) return;
                shouldPlayAlarm = false;
                player.removeCallback(this);
            }
        });
        player.setLiveDataAndSwitch(station);
        player.playLive();
    }

    /** While an alarm plays, holds the device and Wi-Fi awake for up to ten minutes. */
    public void acquireLocks() {
        if (!shouldPlayAlarm || context == null) return;
        // Both locks are made once and reused; later calls only reacquire the ones no longer held.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calravel:alarm");
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "calravel:alarm");
        }
        if (!wakeLock.isHeld()) wakeLock.acquire(LOCK_TIMEOUT);
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
            // The Wi-Fi lock has no timeout of its own, so a post on the main thread releases it
            // after LOCK_TIMEOUT.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (wifiLock.isHeld()) wifiLock.release();
            }, LOCK_TIMEOUT);
        }
    }
}
