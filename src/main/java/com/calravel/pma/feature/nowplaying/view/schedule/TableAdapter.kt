package com.calravel.pma.feature.nowplaying.view.schedule

import android.graphics.Canvas
import com.calravel.rbm.data.Schedule
import com.calravel.rbm.data.endJavaLocalDateTime
import com.calravel.rbm.data.startJavaLocalDayTime
import java.time.Duration
import java.time.LocalDateTime

/**
 * The schedule of one day for a [Table]: x is the time since the day's start, one
 * [Table.CELL_WIDTH_PX] per [Table.CELL_DURATION_MINUTES]; each program is a cell over its time.
 * [now] gives the station's clock; a tap selects the cell under it and reports it to [onSelect].
 */
class TableAdapter(
    day: LocalDateTime,
    schedules: List<Schedule>,
    private val now: () -> LocalDateTime,
    private val onSelect: (Cell) -> Unit
) {
    private val dayStart = day.toLocalDate().atStartOfDay()

    /**
     * For example, 30-minute cells 300 px wide give 6 s per pixel, so a day is 86400 / 6 = 14400
     * px.
     */
    val secondsPerPixel: Double = Table.CELL_DURATION_MINUTES * 60.0 / Table.CELL_WIDTH_PX

    /** The whole day's width. */
    val widthPx: Int = (Duration.ofDays(1).seconds / secondsPerPixel).toInt()

    /**
     * A schedule whose start or end fails to convert is dropped rather than failing the whole day.
     */
    val cells: List<Cell> = schedules.mapNotNull { s ->
        runCatching { Cell(s, s.startJavaLocalDayTime(), s.endJavaLocalDateTime()) }.getOrNull()
    }

    var selected: Cell? = null
        private set

    /**
     * Seconds are truncated toward zero. A time before dayStart gives a negative x, and one past
     * midnight gives an x beyond widthPx.
     */
    private fun x(time: LocalDateTime) = (Duration.between(dayStart, time).seconds / secondsPerPixel).toInt()

    fun calcOffsetForCurrentTime(): Double = Duration.between(dayStart, now()).seconds / secondsPerPixel

    /**
     * Returns cells that overlap [from, to). A cell that only touches an edge is left out.
     */
    fun getCells(from: Int, to: Int): List<Cell> = cells.filter { it.right > from && it.left < to }

    fun select(x: Int) {
        // A tap on no cell returns before the assignment, so the previous selection stays and
        // onSelect is not called.
        selected = cells.firstOrNull { x >= it.left && x < it.right } ?: return
        onSelect(selected!!)
    }

    /** Whether the cell's program is yet to start. */
    fun isFuture(cell: Cell) = cell.start.isAfter(now())

    /** A program's cell: its slot's times, read once, and the pixels they span. */
    inner class Cell(val schedule: Schedule, val start: LocalDateTime, val end: LocalDateTime) {
        val left = x(start)
        val right = x(end)
        val title: String get() = schedule.program?.title.orEmpty()

        fun draw(canvas: Canvas, left: Int, table: Table) {
            val x = left + this.left
            val top = Table.HEADER_HEIGHT
            // A program is current from its start (inclusive) up to its end (exclusive), the same
            // half-open span used by select.
            val current = now().let { !start.isAfter(it) && end.isAfter(it) }
            if (current) {
                // left + right is the cell's right edge in canvas coordinates, since x already
                // adds this.left.
                table.activeBackground.setBounds(x, top, left + right, table.tableHeight)
                table.activeBackground.draw(canvas)
            }
            canvas.drawLine(x.toFloat(), top.toFloat(), x.toFloat(), table.tableHeight.toFloat(), table.selectedCellBorderPaint)
            // One pixel is taken off the right and bottom so the border's far edges fall inside
            // the cell.
            if (selected === this) canvas.drawRect(x.toFloat(), top.toFloat(), (left + right - 1).toFloat(),
                (table.tableHeight - 1).toFloat(), table.selectedCellBorderPaint)
            val paint = if (current || selected === this) table.selectedTextPaint else table.textPaint
            canvas.drawText(title, x + 8f, (top + table.textPaddingTop).toFloat(), paint)
        }
    }
}
