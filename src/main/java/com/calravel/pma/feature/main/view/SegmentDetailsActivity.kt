/*
 * Shows one segment from the view model's launch arguments. onCreate fills the title, long-form
 * air date, HTML description and image once, and wires the play button to the app player. The
 * share item's visibility and its click both go through the view model. The companion start packs
 * the segment into those arguments.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.calravel.App
import com.calravel.R
import com.calravel.commons.extension.android.content.start
import com.calravel.pma.core.navigation.ScreenNavigator
import com.calravel.pma.feature.main.presenter.SegmentDetailsViewModel
import com.calravel.pma.pmaIntent
import com.calravel.rbm.data.Segment
import com.nostra13.universalimageloader.core.ImageLoader
import dagger.hilt.android.AndroidEntryPoint

/** An on-demand segment: its title, date, description and image, playing it, and sharing it. */
@AndroidEntryPoint(BaseActivity::class)
class SegmentDetailsActivity : Hilt_SegmentDetailsActivity() {

    private val viewModel: SegmentDetailsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_segment_details)
        setNavigator(ScreenNavigator(this))
        val segment = viewModel.arguments.segment
        title = segment.title
        findViewById<TextView>(R.id.title).text = segment.title
        // A segment without an air date leaves the date text null, so the view shows nothing.
        findViewById<TextView>(R.id.date).text = segment.airDate?.let { DateFormat.getLongDateFormat(this).format(it) }
        // The full description is used first; only when it is empty does the short one show,
        // parsed as compact HTML.
        findViewById<TextView>(R.id.description).text =
            Html.fromHtml(segment.segmentDescription.ifEmpty { segment.shortDescription }, Html.FROM_HTML_MODE_COMPACT)
        (segment.imageUrl ?: segment.program?.programLogo)?.let {
            // The segment's own image is used, else its program's logo; with neither, the image
            // view is left untouched.
            ImageLoader.getInstance().displayImage(it, findViewById<ImageView>(R.id.image))
        }
        findViewById<View>(R.id.play).apply {
            // A segment with no audio leaves the button disabled.
            isEnabled = segment.hasAudio()
            // Playback is given the program logo as artwork, even when the segment has its own
            // image.
            setOnClickListener { App.ctx().player().playOnDemand(segment, segment.program?.programLogo, true) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.segment_details, menu)
        menu.findItem(R.id.menu_share).isVisible = viewModel.isShareMenuAvailable()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_share) return super.onOptionsItemSelected(item)
        viewModel.onUserClickShare()
        return true
    }

    companion object {
        fun start(context: Context, segment: Segment) =
            pmaIntent(SegmentDetailsActivity::class, SegmentDetailsViewModel.Arguments(segment)).start(context)
    }
}
