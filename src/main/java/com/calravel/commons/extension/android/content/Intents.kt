package com.calravel.commons.extension.android.content

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Starts the activity of this intent from [context], as a new task when it is no activity. */
fun Intent.start(context: Context) {
    // Without NEW_TASK, starting from a non-activity context throws. The flag is added to this
    // intent itself.
    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(this)
}
