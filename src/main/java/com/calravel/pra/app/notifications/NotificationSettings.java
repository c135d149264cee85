/*
 * Sends the user to the app's notification settings, either directly through open or from a dialog
 * whose positive button calls open.
 */
package com.calravel.pra.app.notifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.calravel.R;

/**
 * The app's notification settings in the system.
 */
public class NotificationSettings {

    /** Tells the user that notifications are off and offers to open the system settings. */
    public static void promptUserToChangeNotificationSettings(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.notification_settings_prompt)
                .setPositiveButton(R.string.messaging_service_settings_dlg_button, (d, w) -> open(activity))
                .setNegativeButton(R.string.rate_app_select_not_now, null)
                .show();
    }

    /** Opens the app's notification settings in the system. */
    public static void open(Activity activity) {
        final Intent intent;
        // From Android 8.0 there is a screen of the app's notification settings, chosen by the
        // package-name extra. Older versions open the app's details screen, addressed by a
        // package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the chosen intent, the main system settings screen opens
            // instead.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
