/*
 * Draws a Table's scrolled content at the adapter's full-day width. The program row is painted
 * first, then the time header only over the visible span. Single taps go through a gesture
 * detector that selects the cell under the tap's x and redraws, so the selection shows on the next
 * frame.
 */
package com.calravel.pma.feature.nowplaying.view.schedule

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * The scrolled content of a [Table]: the time header (a tick every cell, the hour at each hour,
 * the current time's pointer) over the row of the day's program cells.
 */
@SuppressLint("ViewConstructor")
class TableContent(private val table: Table, private val adapter: TableAdapter) : View(table.context) {

    private val row = TableRow(table, adapter)
    private val paint = Paint().apply { isAntiAlias = true; textSize = Table.HEADER_TEXT_SIZE.toFloat() }
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // onDown must return true, or the detector drops the rest of the gesture and onSingleTapUp
        // never fires.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            adapter.select(e.x.toInt())
            invalidate()
            return true
        }
    })

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(adapter.widthPx, Table.HEADER_HEIGHT + Table.CELL_HEIGHT)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = taps.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        row.setBounds(0, 0, adapter.widthPx, height)
        row.draw(canvas)
        // Header work covers only the visible span, from the first visible cell's offset to
        // visibleCellsCount cells past it.
        val from = table.getFirstVisibleCellOffsetPx()
        val to = from + table.visibleCellsCount * Table.CELL_WIDTH_PX
        paint.color = table.headerBackgroundColor
        canvas.drawRect(from.toFloat(), 0f, to.toFloat(), Table.HEADER_HEIGHT.toFloat(), paint)
        for (x in from..to step Table.CELL_WIDTH_PX) {
            val cell = x / Table.CELL_WIDTH_PX
            paint.color = table.headerScaleColor
            canvas.drawLine(x.toFloat(), Table.HEADER_HEIGHT * 0.6f, x.toFloat(), Table.HEADER_HEIGHT.toFloat(), paint)
            // Only hour ticks get a label; with 15-minute cells, for example, cell 8 gives 8 % 4
            // == 0 and reads 8 * 15 / 60 = 2:00.
            if (cell % (60 / Table.CELL_DURATION_MINUTES) == 0) {
                paint.color = table.headerTextColor
                canvas.drawText("%d:00".format(cell * Table.CELL_DURATION_MINUTES / 60), x + 4f, Table.HEADER_TEXT_SIZE.toFloat(), paint)
            }
        }
        // The pointer is a 4-pixel bar centred on the current time's offset, drawn last so it sits
        // over the ticks.
        val now = adapter.calcOffsetForCurrentTime().toFloat()
        paint.color = table.headerPointerColor
        canvas.drawRect(now - 2, 0f, now + 2, Table.HEADER_HEIGHT.toFloat(), paint)
    }
}
