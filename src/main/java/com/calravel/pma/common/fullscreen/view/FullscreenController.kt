/*
 * Switches an activity's window into immersive fullscreen and back by rewriting the decor view's
 * system UI flags. enter saves the current flags before replacing them, and exit restores the last
 * saved value, so each enter should be paired with one exit.
 */
package com.calravel.pma.common.fullscreen.view

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

class FullscreenController(val activity: Activity) {
    private val decorView = activity.window.decorView as FrameLayout
    private var originalSystemUiVisibility = decorView.systemUiVisibility

    fun enter() {
        originalSystemUiVisibility = decorView.systemUiVisibility
        decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    fun exit() {
        decorView.systemUiVisibility = originalSystemUiVisibility
    }
}
