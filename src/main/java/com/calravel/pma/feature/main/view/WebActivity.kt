package com.calravel.pma.feature.main.view

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity
import com.calravel.pma.getLaunchArgs
import com.calravel.pma.pmaIntent
import com.calravel.rbm.data.Segment
import kotlinx.parcelize.Parcelize

/** A web page, given by its launch [Arguments]. */
class WebActivity : TitledPageActivity(R.string.page_web) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLaunchArgs<Arguments>()?.title?.let { showTitle(it) }
    }

    @Parcelize
    class Arguments(
        val url: Uri?,
        val title: String?,
        val showPlayer: Boolean = false,
        val audioUrl: String? = null,
        val segment: Segment? = null,
    ) : Parcelable {
        val uri: Uri? get() = url

        fun bundleOfLaunchArgs(): Bundle = com.calravel.pma.bundleOfLaunchArgs(this)

        fun launcher() = Launcher(this)
    }

    class Launcher(private val args: Arguments) {
        fun start(context: Context) = context.startActivity(pmaIntent(WebActivity::class, args))
    }
}
