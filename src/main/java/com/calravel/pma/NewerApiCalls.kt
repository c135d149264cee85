/*
 * Groups framework calls that exist only from API 23, 26 or 27 into static methods marked with the
 * level each needs, so callers must check the SDK level before calling them.
 */
package com.calravel.pma

import android.app.NotificationChannel

import androidx.annotation.RequiresApi

import com.calravel.activity.InitialActivity
import com.calravel.pma.feature.main.view.MainActivity

// Outlined framework calls that need a newer API level than the minimum.
object NewerApiCalls {
    @RequiresApi(26)
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)

    /**
     * Has an empty body; calling it has no effect.
     */
    @JvmStatic
    fun noOp() {}

    /**
     * Applies only to InitialActivity.
     */
    @RequiresApi(27)
    @JvmStatic
    fun setShowWhenLocked(activity: InitialActivity, showWhenLocked: Boolean) {
        activity.setShowWhenLocked(showWhenLocked)
    }

    /**
     * Answers whether the permission rationale should be shown for this MainActivity.
     */
    @RequiresApi(23)
    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: MainActivity, permission: String): Boolean =
        activity.shouldShowRequestPermissionRationale(permission)

    @RequiresApi(27)
    @JvmStatic
    fun setTurnScreenOn(activity: InitialActivity, turnScreenOn: Boolean) {
        activity.setTurnScreenOn(turnScreenOn)
    }
}
