/*
 * Shows a horizontally scrolling row of Material chips, one per string in items, optionally
 * preceded by a checked cancel chip. Assigning items copies the list and rebuilds every chip.
 * Clicks on item chips report the string and its index to onItemSelectListener, and the cancel
 * chip calls onCancelListener. Both listeners are read at click time, so they can be set before or
 * after items. setChecked maps an item index onto the chip group's children.
 */
package com.calravel.pma.common.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Filterable
import android.widget.HorizontalScrollView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.theme.overlay.MaterialThemeOverlay
import com.calravel.R

class HorizontalChipFilterView
/**
 * The styled context from MaterialThemeOverlay goes to the superclass, so context inside this view
 * is the wrapped one rather than originalContext.
 */
@JvmOverloads constructor(
    originalContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.horizontalChipFilterViewStyle,
    defStyleRes: Int = 0
) : HorizontalScrollView(
    MaterialThemeOverlay.wrap(originalContext, attrs, defStyleAttr, defStyleRes),
    attrs,
    defStyleAttr,
    defStyleRes
) {

    fun interface OnItemSelectedListener {
        fun onItemSelected(item: String, position: Int)
    }

    fun interface OnCancelListener {
        fun onCancel()
    }

    var onItemSelectListener: HorizontalChipFilterView.OnItemSelectedListener? = null
    var onCancelListener: HorizontalChipFilterView.OnCancelListener? = null
    var items: List<String> = emptyList()
        set(value) {
            // The copy means later changes to the caller's list cannot drift away from the chips
            // already built.
            field = ArrayList(value)
            updateView()
        }

    private val chipGroup: ChipGroup
    // Changing this does not rebuild the chips; it takes effect on the next items assignment.
    var cancelItem: String? = null

    init {
        // The layout is inflated into this scroll view, and its first child is expected to be the
        // ChipGroup.
        val container = inflate(context, R.layout.common_horizontal_chip_filter_view, this) as ViewGroup
        chipGroup = container.getChildAt(0) as ChipGroup
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HorizontalChipFilterView, defStyleAttr, defStyleRes)
        // An empty string from XML counts as no cancel chip.
        cancelItem = typedArray.getString(R.styleable.HorizontalChipFilterView_cancelItem)
            .takeUnless { it.isNullOrEmpty() }
        typedArray.recycle()
    }

    fun setupListenersForFilterable(filterable: Filterable) {
        onItemSelectListener = HorizontalChipFilterView.OnItemSelectedListener { item, _ ->
            filterable.filter.filter(item)
        }
        onCancelListener = HorizontalChipFilterView.OnCancelListener {
            filterable.filter.filter(null)
        }
    }

    private fun updateView() {
        // Old chips are removed first, so an empty list leaves the group with no chips at all, not
        // even a cancel chip.
        chipGroup.removeAllViews()
        if (items.isEmpty()) {
            return
        }
        cancelItem?.let { cancelString ->
            createChipForCancel(cancelString)?.let { chipGroup.addView(it) }
        }
        items
            .mapIndexed { index, item -> createChipForItem(index, item) }
            .forEach { chipGroup.addView(it) }
    }

    private fun createChipForCancel(string: String): Chip? {
        return createChip(string) {
            onCancelListener?.onCancel()
        }.apply {
            // Only the cancel chip is checked when the chips are built.
            isChecked = true
        }
    }

    private fun createChip(item: String, onClick: () -> Unit): Chip {
        return Chip(chipGroup.context).apply {
            text = item
            contentDescription = resources.getString(R.string.station_layout_segment_filter_choice_cd, item)
            setOnClickListener { onClick() }
        }
    }

    private fun createChipForItem(index: Int, item: String): Chip {
        return Chip(chipGroup.context).apply {
            text = item
            contentDescription = resources.getString(R.string.station_layout_segment_filter_choice_cd, item)
            setOnClickListener {
                // index is captured when the chip is built and equals the item's position in
                // items.
                onItemSelectListener?.onItemSelected(item, index)
            }
        }
    }

    fun setChecked(pos: Int, checked: Boolean) {
        if (pos >= items.size || pos < 0) return
        // The cancel chip, when the chips were built with one, occupies the first position
        val correctedPos = pos + chipGroup.childCount - items.size
        (chipGroup.getChildAt(correctedPos) as Chip).isChecked = checked
    }
}
