package com.calravel.pma.feature.main.view

import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import com.calravel.rbm.data.SegmentShortInfo

/**
 * Filters a list's segments by a category (one of each segment's categories); no category shows
 * them all. The adapter shows [filteredSegments] and is told when they change.
 */
class SegmentCategoryFilter(
    private val adapter: RecyclerView.Adapter<*>,
    private val segments: List<SegmentShortInfo>
) : Filter() {

    var filteredSegments: List<SegmentShortInfo> = segments
        private set

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val category = constraint?.toString()
        val list = if (category == null) segments else segments.filter { it.categories?.contains(category) == true }
        return FilterResults().apply { values = list; count = list.size }
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        filteredSegments = results.values as List<SegmentShortInfo>
        adapter.notifyDataSetChanged()
    }
}
