/*
 * Supplies tutorial images to a RecyclerView-backed pager by looking up drawables named
 * tutorial_screen_0, tutorial_screen_1 and so on. The page count is found once during construction
 * by probing names until an id of 0 comes back. Each bound holder shows the drawable for its
 * position, and clicks go to the listener given at construction.
 */
package com.calravel.pma.feature.tutorial.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calravel.commons.extension.android.content.res.Res

internal class TutorialPageAdapter(
    private val context: Context,
    private val onClickListener: OnItemClickListener
) : RecyclerView.Adapter<TutorialPageHolder>() {

    /**
     * This runs during construction, after the constructor properties are set, so context is
     * available here.
     */
    private val itemCount = countPages()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialPageHolder {
        return TutorialPageHolder(parent, onClickListener)
    }

    override fun onBindViewHolder(holder: TutorialPageHolder, position: Int) {
        val drawableId = getTutorialDrawableId(position)
        holder.binding.root.setImageResource(drawableId)
    }

    private fun countPages(): Int {
        var count = 0
        // Stops at the first id of 0, so with screens 0, 1 and 3 present the count is 2 and screen
        // 3 is never shown.
        while (getTutorialDrawableId(count) != 0) {
            count++
        }
        return count
    }

    private fun getTutorialDrawableId(position: Int): Int {
        return Res.getDrawableId(context, "tutorial_screen_$position")
    }

    override fun getItemCount(): Int = itemCount

    fun interface OnItemClickListener {
        fun onItemClick(adapter: TutorialPageAdapter, position: Int, view: View)
    }
}
