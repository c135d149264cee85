package com.calravel.pma.feature.main.view.live

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calravel.R

/** The live page's sections that [a] shows, in order; none while it shows no live page. */
fun liveSections(a: Activity): List<RssHolder> {
    // Null while no live page is shown, which yields an empty list.
    val list = a.findViewById<RecyclerView?>(R.id.live_sections) ?: return emptyList()
    // Only attached children count, so a section scrolled off screen is left out.
    return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as RssHolder }
}

fun RssHolder.title() = itemView.findViewById<TextView>(R.id.section_title).text.toString()

/** The titles of the section's items; null until its feed is in, and for a section that shows no items' grid. */
fun RssHolder.items() = (list.adapter as? RssGridAdapter)
    ?.let { adapter -> (0 until adapter.itemCount).map { adapter.getItem(it).title } }
