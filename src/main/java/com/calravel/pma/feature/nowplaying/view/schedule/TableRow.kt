/*
 * Draws one schedule-table row as a Drawable: it paints the table's inactive background across its
 * bounds, then draws on top each cell the adapter returns for the row's horizontal span, passing
 * the row's left edge and the table to every cell.
 */
package com.calravel.pma.feature.nowplaying.view.schedule

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * One row of the schedule table: the inactive background with the
 * adapter's cells drawn over it.
 */
class TableRow(
    val table: Table,
    val adapter: TableAdapter
) : Drawable() {
    override fun draw(canvas: Canvas) {
        val bounds: Rect = getBounds()
        val left: Int = bounds.left
        val top: Int = bounds.top
        val width: Int = bounds.right - left
        val height: Int = bounds.bottom - top
        // The background belongs to the table, so it is resized to this row's bounds on every draw
        // before painting.
        table.inactiveBackground.setBounds(left, top, width + left, height + top)
        table.inactiveBackground.draw(canvas)
        // Cells are requested by left and right edge; bounds from 100 to 400 ask for cells between
        // 100 and 400.
        for (cell in adapter.getCells(left, width + left)) {
            cell.draw(canvas, left, table)
        }
    }

    /**
     * Alpha and colour filter are ignored, which fits getOpacity always reporting OPAQUE.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(cf: ColorFilter?) {}

    @Deprecated(
        "This method is no longer used in graphics optimizations ",
        ReplaceWith("PixelFormat.OPAQUE", "android.graphics.PixelFormat")
    )
    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }
}
