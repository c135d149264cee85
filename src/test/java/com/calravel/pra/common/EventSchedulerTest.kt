/*
 * Tests EventScheduler on a TestScheduler, whose virtual time moves only when the test advances
 * it. A minimal Show event carries a name and a start and end time relative to now. A listener
 * registered in init collects the names in the order they fire. Events that are already over are
 * dropped, current ones fire at once, and future ones fire at their start. Cleared events never
 * fire.
 */
package com.calravel.pra.common

import com.calravel.pma.feature.nowplaying.data.events.Event
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.LocalDateTime
import java.util.concurrent.TimeUnit

class EventSchedulerTest {

    /**
     * Show is the smallest concrete Event. Its Builder returns itself from self() so the inherited
     * fluent setters keep the Show builder type.
     */
    class Show(builder: Builder) : Event<String, Show, Show.Builder>(builder) {
        override fun buildUpon() = Builder(this)

        class Builder : Event.Builder<String, Show, Builder> {
            constructor() : super()
            constructor(show: Show) : super(show)

            override fun self() = this
            override fun build() = Show(this)
        }
    }

    /**
     * The start and end are offsets in seconds from the real clock, while firing follows the
     * scheduler's virtual time.
     */
    private fun show(name: String, startSeconds: Long, endSeconds: Long): Show {
        val now = LocalDateTime.now()
        return Show.Builder().start(now.plusSeconds(startSeconds)).end(now.plusSeconds(endSeconds)).value(name).build()
    }

    private val scheduler = TestScheduler()
    private val events = EventScheduler(scheduler)
    private val heard = mutableListOf<String>()

    init {
        // The listener records each Show's value and returns a no-op Disposable.
        events.listenFor(Show::class.java, scheduler) { heard += it.value.get(); Disposable.empty() }
    }

    @Test
    fun emitsEachEventAtItsStartAndDropsEventsThatAreOver() {
        events.schedule(show("over", -60, -30))
        events.schedule(show("on now", -10, 10))
        events.schedule(show("next", 30, 60))
        assertTrue(events.contains(Show::class.java))

        // triggerActions runs the work that is due without moving time. "on now" began 10 s ago
        // and fires at once, while "over" ended 30 s ago and is dropped.
        scheduler.triggerActions()
        assertEquals(listOf("on now"), heard)
        // At 28 s, "next" (start 30 s) is not yet due.
        scheduler.advanceTimeBy(28, TimeUnit.SECONDS)
        assertEquals(listOf("on now"), heard)
        // At 31 s, "next" fires, and no Show stays queued after it.
        scheduler.advanceTimeBy(3, TimeUnit.SECONDS)
        assertEquals(listOf("on now", "next"), heard)
        assertFalse(events.contains(Show::class.java))
    }

    @Test
    fun clearedEventsNeverFire() {
        events.schedule(show("next", 30, 60))
        // Clearing cancels "next" before its start, so a full minute passes with no output.
        events.clearEvents()
        scheduler.advanceTimeBy(1, TimeUnit.MINUTES)
        assertEquals(emptyList<String>(), heard)
    }
}
