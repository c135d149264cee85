/*
 * Checks whether the app may schedule exact alarms, and asks the user to allow it if not. Below
 * Android 12 the answer is always true. From Android 12 up, it asks AlarmManager; if the answer is
 * no, a dialog's OK button opens this package's exact-alarm settings screen. The return value
 * reflects the state at call time, not the user's later choice.
 */
package com.calravel.pma.feature.alarm.view

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.calravel.R

object CheckAlarmPermissionHelper {

    private const val TAG = "CheckAlarmPermission"

    /**
     * Lets callers write CheckAlarmPermissionHelper(context); before API level S no exact-alarm
     * grant is needed.
     */
    operator fun invoke(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            checkPermission(context)
        else
            true

    @RequiresApi(Build.VERSION_CODES.S)
    private fun checkPermission(context: Context): Boolean {
        // If the service is unavailable, this logs the problem and then throws
        // IllegalStateException with the same message.
        val alarmManager = checkNotNull(
            ContextCompat.getSystemService(
                context,
                AlarmManager::class.java
            )
        ) {
            Log.wtf(TAG, "System can't provide Alarm Manager service")
            "System can't provide Alarm Manager service"
        }
        val havePermission = alarmManager.canScheduleExactAlarms()
        // The dialog does not block, so false is returned before the user answers.
        if (!havePermission) {
            promptToOpenSystemSetting(context)
        }
        return havePermission
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun promptToOpenSystemSetting(context: Context) {
        // The context must be able to host an AppCompat dialog; Cancel only dismisses it.
        AlertDialog.Builder(context)
            .setMessage(R.string.alarm_permission_rationale)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                openAlarmSystemSetting(context)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun openAlarmSystemSetting(context: Context) {
        context.startActivity(
            Intent(ACTION_REQUEST_SCHEDULE_EXACT_ALARM, getPackageNameUri(context))
        )
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun getPackageNameUri(context: Context) =
        Uri.parse("package:${context.packageName}")
}
