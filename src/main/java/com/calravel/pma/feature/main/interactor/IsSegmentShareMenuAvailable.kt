package com.calravel.pma.feature.main.interactor

import android.content.Context
import com.calravel.pma.feature.share.view.ShareUtils
import com.calravel.rbm.data.Segment
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Whether a segment can be shared: it has a link to send. */
class IsSegmentShareMenuAvailable @Inject constructor(@ApplicationContext context: Context) {
    /**
     * Availability rests only on ShareUtils.link returning a link for the segment.
     */
    operator fun invoke(segment: Segment): Boolean = ShareUtils.link(segment) != null
}
