package com.calravel.pma.core.navigation

import android.content.Context
import com.calravel.App
import com.calravel.commons.extension.android.content.start
import com.calravel.pma.feature.main.view.VideoPlayerActivity
import com.calravel.pma.feature.main.view.WebActivity
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.VisualAd

/**
 * Opens an item of a station layout as what it carries: an ad opens its click-through page; a
 * video plays in VideoPlayerActivity; one with an article or link opens it in WebActivity, its audio
 * (if any) for the player bar's Play; one with only audio plays in the app's player. An item that
 * carries none of these does nothing.
 */
fun handleSegmentClick(context: Context, layout: StationLayout, info: SegmentShortInfo) {
    // Ads open their click-through page and stop here; an ad with no click URL does nothing.
    if (info is VisualAd.AdShortInfo) {
        info.extra?.visualAd?.clickUrl?.let { WebActivity.Arguments(NavUtils.fixHttpUrl(it), null).launcher().start(context) }
        return
    }
    // No feed, or an item the feed holds no segment for, ends here.
    val segment = layout.extras.segmentFeed?.segmentOf(info) ?: return
    val link = segment.url
    // The branch order sets the priority: video first, then a link, then audio alone.
    when {
        segment.hasVideo() -> VideoPlayerActivity.Arguments(videoTitle = segment.title, videoPath = segment.videoUrl,
            imageUrl = segment.imageUrl, description = segment.segmentDescription, parentName = layout.headerTitle,
            parentType = "LiveFragment", segment = segment).start(context)
        !link.isNullOrEmpty() -> WebActivity.Arguments(NavUtils.fixHttpUrl(link), segment.title, showPlayer = segment.hasAudio(),
            audioUrl = segment.audioUrl, segment = segment).launcher().start(context)
        segment.hasAudio() -> App.getAudioService().playOnDemand(segment, null, true)
    }
}
