/*
 * Horizontal scrolling schedule view that hosts one TableContent child built from a TableAdapter
 * and keeps the current time near its horizontal centre. Paints, backgrounds and header colours
 * are built once per instance for the content to draw with. The adapter setter swaps the child,
 * and visibility changes start or stop a refresh loop on the view's handler. Any scroll schedules
 * a snap back to the current time after a timeout. Posted work is tagged with one of three token
 * objects so each kind can be cancelled on its own, and clearHandler removes all three.
 */
package com.calravel.pma.feature.nowplaying.view.schedule

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import androidx.core.os.HandlerCompat
import com.calravel.R
import com.calravel.commons.extension.androidx.core.getColorCompat
import com.calravel.utils.UiUtils
import kotlin.math.ceil

@SuppressLint("ViewConstructor")
class Table @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Shared by textPaint and restrictedTextPaint; selectedTextPaint reads its own dimension
     * instead.
     */
    internal val textSize: Float =
        resources.getDimension(R.dimen.inactiveScheduleProgramTextSize)
    internal val textPaint: Paint = Paint().also { paint ->
        paint.isAntiAlias = true
        paint.color = context.getColorCompat(R.color.inactive_program_text_color)
        paint.textSize = textSize
        paint.typeface = Typeface.defaultFromStyle(
            resources.getInteger(R.integer.inactiveScheduleProgramTextStyle)
        )
        paint.strokeWidth = 2.0f
    }
    internal val restrictedTextPaint: Paint = Paint().also { paint ->
        paint.isAntiAlias = true
        paint.color = context.getColorCompat(R.color.inactive_program_text_color)
        // Only the size differs from textPaint: for example, 20px becomes 15px.
        paint.textSize = textSize * 0.75f
        paint.typeface = Typeface.defaultFromStyle(
            resources.getInteger(R.integer.inactiveScheduleProgramTextStyle)
        )
        paint.strokeWidth = 2.0f
    }
    internal val selectedTextPaint: Paint = Paint().also { paint ->
        paint.isAntiAlias = true
        paint.color = resources.getColor(R.color.active_program_text_color)
        paint.textSize = resources.getDimension(R.dimen.activeScheduleProgramTextSize)
        paint.typeface =
            Typeface.defaultFromStyle(resources.getInteger(R.integer.activeScheduleProgramTextStyle))
        paint.strokeWidth = 2.0f
    }
    @JvmField
    val selectedCellBorderPaint: Paint = Paint().also { paint ->
        paint.color = context.getColorCompat(R.color.schedule_border_color)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
    }
    @JvmField
    val activeBackground: ColorDrawable = ColorDrawable(context.getColorCompat(R.color.active_schedule_bg_color))
    @JvmField
    val inactiveBackground: ColorDrawable = ColorDrawable(context.getColorCompat(R.color.inactive_schedule_bg_color))

    /**
     * Height is 0 before the first layout, so one cell row plus the header is used as the
     * fallback.
     */
    internal val tableHeight: Int get() = if (height == 0) CELL_HEIGHT + HEADER_HEIGHT else height

    /** Current number of cells visible on the screen. */
    @JvmField
    var visibleCellsCount: Int = 0

    var headerPointerColor = context.getColorCompat(R.color.schedule_timeline_current_time_marker)
    var headerTextColor = context.getColorCompat(R.color.schedule_timeline_text_color)
    var headerScaleColor = context.getColorCompat(R.color.schedule_timeline_scale_color)
    var headerBackgroundColor = context.getColorCompat(R.color.schedule_timeline_background)

    private var tableContent: TableContent? = null

    /**
     * Adapter providing the table data. Setting a different adapter recreates the table content.
     */
    var adapter: TableAdapter? = null
        set(value) {
            // Only a different adapter triggers a rebuild; reassigning the same one leaves the
            // scroll position and the refresh loop untouched.
            val needsInitialization = field != value
            field = value
            if (needsInitialization) {
                val content = tableContent
                if (value != null) {
                    if (content != null) {
                        // Stops the old loop before the new content is added, so only one refresh
                        // chain runs after scheduleRefresh below.
                        clearHandler()
                        removeView(content)
                        tableContent = null
                    }
                    tableContent = TableContent(this, value).also { newTableContent ->
                        addView(newTableContent)
                    }
                    // Jumps without animation, through the message queue rather than inside the
                    // setter.
                    postScrollToCurrentPosition()
                    // When hidden, the loop is started later by onVisibilityChanged instead.
                    if (visibility == View.VISIBLE) {
                        scheduleRefresh()
                    }
                } else {
                    if (content != null) {
                        clearHandler()
                        removeView(content)
                        tableContent = null
                    }
                }
            }
        }

    /**
     * Shift of the current time in seconds; changing it scrolls the table to the current position.
     */
    var shiftCurrentTimeSeconds: Int = 0
        set(value) {
            field = value
            // A delay of 0 also replaces any pending snap-back, including the one queued by the
            // refresh loop.
            scheduleSmoothScrollToCurrentPosition(0)
        }
    /**
     * Tag objects for HandlerCompat.postDelayed, so removeCallbacksAndMessages can cancel one kind
     * of posted work without touching the others.
     */
    private val hTokenRefresh = Any()
    private val hTokenScroll = Any()
    private val hTokenScrollByRefresh = Any()
    private var moveTime = 0L

    init {
        isHorizontalFadingEdgeEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For example, a width of 4.2 cell widths gives ceil 5 plus 1, which is 6 cells.
        visibleCellsCount =
            ceil(w.toDouble() / CELL_WIDTH_PX.toDouble()).toInt() + 1
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // On show, it jumps at once and restarts the loop; on hide, all pending callbacks are
        // dropped so nothing runs off screen.
        if (visibility == View.VISIBLE) {
            postScrollToCurrentPosition()
            scheduleRefresh()
        } else {
            clearHandler()
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Every scroll, including this view's own smooth scrolls, redraws the content and restarts
        // the 5-second timer. After the user stops dragging, the table therefore returns to the
        // current time.
        tableContent?.let { content ->
            content.invalidate()
            scheduleSmoothScrollToCurrentPosition(SCROLL_TO_CURRENT_POSITION_TIMEOUT)
        }
    }

    private fun scheduleSmoothScrollToCurrentPosition(delay: Long) {
        // The handler is null while the view is detached, and then nothing is scheduled.
        val h = handler ?: return

        /* Clearing out the "scrollToCurrentPosition" invocation from "scheduleRefresh". */
        h.removeCallbacksAndMessages(hTokenScrollByRefresh)
        // Replacing the pending runnable means only the most recent delay counts.
        h.removeCallbacksAndMessages(hTokenScroll)
        val runnable = Runnable { smoothScrollToCurrentPosition() }
        HandlerCompat.postDelayed(h, runnable, hTokenScroll, delay)
    }

    /** Schedule next refresh and calculate interval to run it at. */
    private fun scheduleRefresh() {
        val adapter = adapter ?: return
        val currentHandler = handler ?: return
        // For example, secondsPerPixel 0.5 and density 2 give 0.5 × 2 × 1000 = 1000 ms between
        // refreshes.
        val delay: Long =
            (adapter.secondsPerPixel * context.resources.displayMetrics.density * 1000L).toLong()

        /* Clearing out the previous "scrollToCurrentPosition" invocation from the queue. */
        currentHandler.removeCallbacksAndMessages(hTokenScrollByRefresh)
        val runnable = Runnable { smoothScrollToCurrentPosition() }
        HandlerCompat.postDelayed(currentHandler, runnable, hTokenScrollByRefresh, delay)

        // The refresh re-posts itself with the same token, forming a loop that runs until
        // clearHandler or a detach.
        currentHandler.removeCallbacksAndMessages(hTokenRefresh)
        val refreshRunnable = Runnable { scheduleRefresh() }
        HandlerCompat.postDelayed(currentHandler, refreshRunnable, hTokenRefresh, delay)
    }

    private fun clearHandler() {
        handler?.apply {
            removeCallbacksAndMessages(hTokenRefresh)
            removeCallbacksAndMessages(hTokenScroll)
            removeCallbacksAndMessages(hTokenScrollByRefresh)
        }
    }

    private fun smoothScrollToCurrentPosition() {
        val adapter = adapter ?: return
        // Animated scroll, used by timed callbacks; scrollToCurrentPosition below jumps instantly
        // and is used on show or after an adapter change.
        smoothScrollTo(calcScrollToCurrentTime(adapter), scrollY)
    }

    private fun scrollToCurrentPosition() {
        val adapter = adapter ?: return
        scrollTo(calcScrollToCurrentTime(adapter), scrollY)
    }

    /** See [android.view.View.post]. */
    private fun postScrollToCurrentPosition() {
        post { scrollToCurrentPosition() }
    }

    /**
     * Subtracts half the width so the current time lands mid-screen: an offset of 3000 with a
     * width of 1000 gives scrollX 2500.
     */
    private fun calcScrollToCurrentTime(adapter: TableAdapter): Int =
        (adapter.calcOffsetForCurrentTime() - width / 2).toInt()

    /**
     * Rounds scrollX down to a cell boundary: with 500 and a cell width of 210, 500 − 80 = 420.
     */
    fun getFirstVisibleCellOffsetPx(): Int {
        val currentScrollX = scrollX
        return currentScrollX - currentScrollX % CELL_WIDTH_PX
    }

    internal fun dataUpdated() {
        // postInvalidate lets callers off the main thread request a redraw; it does nothing when
        // there is no content.
        tableContent?.postInvalidate()
    }

    val textPaddingTop: Int get() = CELL_TEXT_PADDING_TOP

    companion object {
        /** Number of minutes covered by one cell of the table. */
        const val CELL_DURATION_MINUTES = 15

        /**
         * 5000 ms of scroll inactivity before the table snaps back.
         */
        const val SCROLL_TO_CURRENT_POSITION_TIMEOUT =
            5 * DateUtils.SECOND_IN_MILLIS

        /**
         * These dp2px sizes are computed once, when the companion object is first loaded.
         */
        val HEADER_HEIGHT = UiUtils.dp2px(20)

        val HEADER_TEXT_SIZE = UiUtils.dp2px(13)

        /** Card width in pixels. */
        val CELL_WIDTH_PX = UiUtils.dp2px(70)

        val CELL_HEIGHT = UiUtils.dp2px(60)

        val CELL_TEXT_PADDING_TOP = UiUtils.dp2px(40)
    }
}
