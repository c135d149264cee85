package com.calravel.pma.feature.main.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.calravel.R
import com.calravel.commons.android.util.Ui
import com.calravel.commons.extension.androidx.core.getColorCompat

/**
 * A row of tabs that scrolls sideways: [titles] shown by [notifyDataSetChanged], one selected. A tap
 * goes to the click listener first; when it doesn't take the tap, the tab is selected and the select
 * listener told.
 */
class PagedTabsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    interface OnTabClickListener {
        /** True when the click is handled and the tab is not to be selected. */
        fun onTabClick(position: Int): Boolean
    }

    interface OnTabSelectListener {
        fun onTabSelect(position: Int)
    }

    var titles: List<CharSequence> = emptyList()

    private val strip = LinearLayout(context).also { addView(it) }
    private var selected = -1
    private var clickListener: OnTabClickListener? = null
    private var selectListener: OnTabSelectListener? = null

    fun setOnTabClickListener(listener: OnTabClickListener?) {
        clickListener = listener
    }

    fun setOnTabSelectListener(listener: OnTabSelectListener?) {
        selectListener = listener
    }

    fun setSelectedTabIndex(index: Int) {
        selected = index
        for (i in 0 until strip.childCount) paint(strip.getChildAt(i) as TextView, i == index)
    }

    fun notifyDataSetChanged() {
        strip.removeAllViews()
        val pad = Ui.dp2px(context, 12f)
        titles.forEachIndexed { i, title ->
            val tab = TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(pad, pad, pad, pad)
                setOnClickListener {
                    if (clickListener?.onTabClick(i) != true) {
                        setSelectedTabIndex(i)
                        selectListener?.onTabSelect(i)
                    }
                }
            }
            strip.addView(tab)
            paint(tab, i == selected)
        }
    }

    private fun paint(tab: TextView, isSelected: Boolean) {
        tab.isSelected = isSelected
        tab.setBackgroundColor(context.getColorCompat(if (isSelected) R.color.tab_selected_background else R.color.tab_background))
        tab.setTextColor(context.getColorCompat(if (isSelected) R.color.tab_selected_text else R.color.tab_text))
    }
}
