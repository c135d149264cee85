/*
 * Turns each incoming push message's data map into a notification on the "messaging" channel.
 * Every entry of the map is copied as a string into a Bundle that travels on the tap intent. The
 * "title" and "message" entries become the notification's text. On Android 8.0 and later a
 * notification to a channel that doesn't exist is not shown, so createNotificationChannel has to
 * have run before onMessageReceived posts to CHANNEL_ID.
 */
package com.calravel.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calravel.App;
import com.calravel.R;
import com.calravel.pma.feature.main.view.MainActivity;

import java.util.Map;

/**
 * Receives push messages and shows each as a notification that opens the main screen with the
 * message's data (the starter data MainActivity hands to CloudMessagingNotificationHelper).
 */
public class MessagingService extends FirebaseMessagingService {

    public static final String CHANNEL_ID = "messaging";

    /**
     * Channels exist only from API 26 (O), so on older versions this returns at once and the
     * builder's channel id is ignored. Creating a channel whose id already exists only updates it,
     * so repeated calls don't add channels.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.messaging_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Bundle starterData = new Bundle();
        // Empty data gives an empty Bundle and a notification with no title or text.
        for (Map.Entry<String, String> e : data.entrySet()) starterData.putString(e.getKey(), e.getValue());
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(App.keys.extra("STARTER_DATA"), starterData);
        // The request code is the data map's hash. Messages with equal data therefore share one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras, while different data
        // usually gets a PendingIntent of its own. A mutability flag such as FLAG_IMMUTABLE is
        // required when targeting API 31 and up.
        PendingIntent pending = PendingIntent.getActivity(this, data.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(pending);
        try {
            // Using the same hash as the notification id makes a repeat of the same data replace
            // its earlier notification instead of adding a second one.
            NotificationManagerCompat.from(this).notify(data.hashCode(), builder.build());
        } catch (SecurityException e) {
            // Notifications are not allowed; the message is dropped.
        }
    }
}
