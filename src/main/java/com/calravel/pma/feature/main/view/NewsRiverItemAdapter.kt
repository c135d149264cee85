/*
 * Feeds a RecyclerView with news segments that pass SegmentCategoryFilter. getItemViewType maps
 * each segment to a NewsRiverItemView.Style through evaluateStyle and returns its ordinal.
 * onCreateViewHolder turns that ordinal back into a Style and builds the view with
 * createNewsRiverItemView. Item count and binding both read the filter's filteredSegments, so the
 * filter's latest result decides what is shown.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.calravel.R
import com.calravel.commons.android.util.Ui
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayoutDisplayStyle

class NewsRiverItemAdapter(
    segments: List<SegmentShortInfo>,
    val displayStyle: StationLayoutDisplayStyle,
    val onItemClickListener: OnItemClickListener?,
    val hideDescription: Boolean
) : RecyclerView.Adapter<NewsRiverItemViewHolder>(), Filterable {

    /**
     * Count, view type and binding all index into this filter's filteredSegments, so positions
     * stay consistent between them. getFilter hands out this same instance.
     */
    private val filter = SegmentCategoryFilter(this, segments)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsRiverItemViewHolder {
        val context: Context = parent.context
        // viewType is the Style ordinal produced by getItemViewType, so indexing entries recovers
        // the same Style.
        val style = NewsRiverItemView.Style.entries[viewType]
        return NewsRiverItemViewHolder(
            createNewsRiverItemView(context, style, displayStyle)
        )
    }

    override fun onBindViewHolder(holder: NewsRiverItemViewHolder, position: Int) {
        holder.bind(getSegmentShortInfo(position), onItemClickListener, null, hideDescription)
    }

    override fun getItemCount(): Int {
        return filter.filteredSegments.size
    }

    override fun getItemViewType(position: Int): Int {
        val segment = getSegmentShortInfo(position)
        val style = evaluateStyle(displayStyle, segment)
        return style.ordinal
    }

    override fun getFilter(): Filter {
        return filter
    }

    private fun getSegmentShortInfo(position: Int): SegmentShortInfo {
        return filter.filteredSegments.get(position)
    }

    interface OnItemClickListener {
        fun onItemClick(info: SegmentShortInfo)
    }

    companion object {
        fun createNewsRiverItemView(
            context: Context,
            style: NewsRiverItemView.Style,
            displayStyle: StationLayoutDisplayStyle
        ): NewsRiverItemView {
            val view = NewsRiverItemView(context, style, displayStyle.aspectRatio)
            val layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            if (style.isListItem) {
                layoutParams.setMargins(0, Ui.dp2px(context, 1f), 0, 0)
            } else {
                val padding = context.resources.getDimensionPixelSize(R.dimen.rivers__tile_spacing)
                // Tiles get double spacing on the sides and single spacing above and below. With a
                // spacing of 8 px, the margins are 16 px left and right and 8 px top and bottom.
                val margins = padding + padding
                layoutParams.setMargins(margins, padding, margins, padding)
            }
            view.setLayoutParams(layoutParams)
            return view
        }

        /**
         * @return [NewsRiverItemView.Style] for a given
         * `displayStyle` (which comes with a bundle) and
         * `segment` (which holds a segment's own details).
         */
        fun evaluateStyle(
            displayStyle: StationLayoutDisplayStyle,
            segment: SegmentShortInfo
        ): NewsRiverItemView.Style {
            // A river size forces RIGHT or LEFT whatever the segment holds. Otherwise the image is
            // checked before the selection. A selected segment with a null or empty imageUrl still
            // gets NO_THUMB, not LARGE_THUMB.
            if (displayStyle.size === StationLayoutDisplayStyle.RelativeSize.RIVER_RIGHT) {
                return NewsRiverItemView.Style.RIGHT
            } else if (displayStyle.size === StationLayoutDisplayStyle.RelativeSize.RIVER_LEFT) {
                return NewsRiverItemView.Style.LEFT
            } else {
                if (segment.imageUrl.isNullOrEmpty()) {
                    return NewsRiverItemView.Style.NO_THUMB
                } else if (segment.selected) {
                    return NewsRiverItemView.Style.LARGE_THUMB
                } else {
                    return NewsRiverItemView.Style.DEFAULT
                }
            }
        }

        @Deprecated("use {@link #evaluateStyle}")
        fun evaluateStyleSimple(displayStyle: StationLayoutDisplayStyle): NewsRiverItemView.Style {
            // Decides from the display size alone and never returns NO_THUMB or LARGE_THUMB.
            when (displayStyle.size) {
                StationLayoutDisplayStyle.RelativeSize.RIVER_RIGHT -> return NewsRiverItemView.Style.RIGHT
                StationLayoutDisplayStyle.RelativeSize.RIVER_LEFT -> return NewsRiverItemView.Style.LEFT
                else -> return NewsRiverItemView.Style.DEFAULT
            }
        }
    }
}
