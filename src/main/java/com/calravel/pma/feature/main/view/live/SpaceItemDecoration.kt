/*
 * Adds space around RecyclerView items laid out by a LinearLayoutManager or GridLayoutManager so
 * that neighbours share a single gap; other layout managers and a space of zero get no offsets.
 * Left is dropped past the first row in horizontal lists, and bottom is dropped before the last
 * row in vertical lists.
 */
package com.calravel.pma.feature.main.view.live

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

class SpaceItemDecoration(var space: Int) : RecyclerView.ItemDecoration() {
    private var lm = WeakReference<RecyclerView.LayoutManager>(null)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        if (space == 0) return

        val lm = parent.layoutManager
        val lmI = if (lm is LinearLayoutManager) lm else null
        val lmL = lmI ?: return

        val orientation = lmL.orientation
        val lmG = if (lmL is GridLayoutManager) lmL else null

        val columns =
            if (lmG != null) lmG.spanCount else 1
        val itemPosition = parent.getChildAdapterPosition(view)

        // The expression outRect[l, t, r] = b calls Rect.set(left, top, right, bottom). In a
        // vertical grid with 3 columns and 7 items, positions 0 to 3 get no bottom space and
        // positions 4 to 6 do.
        outRect[if (orientation == LinearLayoutManager.HORIZONTAL && isNotFirstInRow(itemPosition, columns)) 0 else space, space, space] =
            if (orientation == LinearLayoutManager.VERTICAL && isNotLastInColumn(itemPosition, columns, state.itemCount)) 0
            else space
    }

    private fun isNotFirstInRow(itemPosition: Int, columns: Int): Boolean {
        return itemPosition >= columns
    }

    private fun isNotLastInColumn(itemPosition: Int, columns: Int, itemCount: Int): Boolean {
        return itemPosition < itemCount - columns
    }
}
