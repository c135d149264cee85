package com.calravel.pma.feature.main.enitity

import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.SegmentShortInfo

/**
 * The items of a station layout, in the order shown, and the segment each item stands for (ads
 * stand for none).
 */
class SegmentFeed(
    val items: List<SegmentShortInfo>,
    private val segments: Map<SegmentShortInfo, Segment> = emptyMap()
) {
    /**
     * Looked up by the item's equals and hashCode; an item with no entry gives null.
     */
    fun segmentOf(info: SegmentShortInfo): Segment? = segments[info]
}
