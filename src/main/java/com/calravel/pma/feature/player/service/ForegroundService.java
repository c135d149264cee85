package com.calravel.pma.feature.player.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calravel.App;
import com.calravel.R;

/**
 * Keeps the app's process alive: started with the app, and moved to the foreground (with an
 * ongoing notification) while audio plays.
 */
public class ForegroundService extends Service {

    private static final String ACTION_FOREGROUND = App.keys.action("FOREGROUND");
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** Moves the service to the foreground, starting it first when it isn't running. */
    public static void startForeground(Context context) {
        ContextCompat.startForegroundService(context,
                new Intent(context, ForegroundService.class).setAction(ACTION_FOREGROUND));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_FOREGROUND.equals(intent.getAction())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
            }
            Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent content = open == null ? null
                    : PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(content)
                    .setOngoing(true)
                    .build());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
