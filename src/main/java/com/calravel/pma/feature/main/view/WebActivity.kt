/*
 * Hosts a web fragment that fills the content area; the launch arguments travel as intent extras
 * and are handed to the fragment unchanged. Arguments is the parcelable payload, and Launcher
 * turns it into an intent that starts this activity.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.calravel.pma.core.navigation.ScreenNavigator
import com.calravel.pma.pmaIntent
import com.calravel.rbm.data.Segment
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.parcelize.Parcelize

/** A web page, given by its launch [Arguments], shown by [WebFragment]. */
@AndroidEntryPoint(BaseActivity::class)
class WebActivity : Hilt_WebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setNavigator(ScreenNavigator(this))
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, WebFragment().apply { arguments = intent.extras })
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes the activity rather than navigating to a parent.
        finish()
        return true
    }

    @Parcelize
    class Arguments(
        val url: Uri?,
        val title: String?,
        val showPlayer: Boolean = false,
        val audioUrl: String? = null,
        val segment: Segment? = null,
    ) : Parcelable {
        /**
         * Returns the same value as url.
         */
        val uri: Uri? get() = url

        fun bundleOfLaunchArgs(): Bundle = com.calravel.pma.bundleOfLaunchArgs(this)

        fun launcher() = Launcher(this)
    }

    class Launcher(private val args: Arguments) {
        fun start(context: Context) = context.startActivity(pmaIntent(WebActivity::class, args))
    }
}
