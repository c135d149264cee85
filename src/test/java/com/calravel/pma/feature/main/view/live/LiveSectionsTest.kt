package com.calravel.pma.feature.main.view.live

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.common.alarm.AlarmManagerContext
import com.calravel.pma.feature.alarm.data.AlarmService
import com.calravel.pma.feature.nowplaying.view.schedule.Table
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.time.LocalTime
import kotlin.concurrent.thread
import java.time.ZoneId
import java.time.ZoneOffset
import com.calravel.App
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.artwork.searchForImage
import com.calravel.stubs.StubServer
import com.calravel.stubs.addPbs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Station 5's Playlist, Schedule and PBS Schedule sections on the live page, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class LiveSectionsTest {

    /**
     * Started in startMain, after any routes a test adds.
     */
    private val server = StubServer().addPbs()
    /**
     * Stays -1 unless the playlist test sets it; tearDown stops whatever it holds.
     */
    private var nowPlaying = -1

    @After
    fun tearDown() {
        App.ctx().nowPlayingLiveData().stop(nowPlaying)
        server.close()
    }

    private fun startMain(zone: String? = null): MainActivity {
        // the app's alarm managers are made once a process; each test's App stands for a new one
        AlarmManagerContext::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
        StartFlow.start(server.start())
        // The zone is set before the activity is built, so the schedule is laid out in it.
        zone?.let { App.ctx().model().liveSelectedStation!!.timeZone = it }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * reified lets `as? T` check the adapter's real class; the first section with such an adapter
     * wins.
     */
    private inline fun <reified T> adapter(a: MainActivity): T =
        StartFlow.await { liveSections(a).firstNotNullOfOrNull { it.list.adapter as? T } }

    @Test
    fun thePlaylistSectionShowsTheStationsSongsInTheTemplatesLines() {
        val a = startMain()
        val playlist = adapter<PlaylistAdapter>(a)
        // the station's now-playing feed (stub np/5.json) reports the song on the air
        nowPlaying = App.ctx().nowPlayingLiveData().checkAndSwitch(App.ctx().model().liveSelectedStation, -1)
        StartFlow.await { playlist.itemCount.takeIf { it > 0 } }
        assertEquals("Water Music: Suite No. 2\nAcademy of St Martin in the Fields\nGeorge Frideric Handel · Handel: Water Music",
            playlist.getItem(0))
        // a song that the artwork search doesn't know, on this station with no playlist thumbnail, is left without artwork
        server.route("/search") { StubServer.send(it, 200, """{"resultCount": 0, "results": []}""".toByteArray()) }
        val unknown = SongInfo().apply { artistName = "Nobody"; trackName = "Nothing" }
        var artwork: String? = null
        // off the main thread, as the app searches (the search reads its database cache)
        thread { artwork = searchForImage(unknown, App.ctx().model().liveSelectedStation).thumbnailUrl }.join()
        assertEquals("", artwork)
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun table(a: MainActivity, header: String = "Today's schedule"): Table = StartFlow.await {
        // Retried until the table has an adapter and a width, because scrollX and mid-width are
        // meaningless before layout.
        liveSections(a).firstOrNull { it.title() == header }?.schedule?.takeIf { it.adapter != null && it.width > 0 }
    }

    @Test
    fun theScheduleGridShowsTheDaysProgramsWithTheCurrentOneAtMidWidth() {
        val table = table(startMain())
        idle()
        val adapter = table.adapter!!
        // 26 programs: 23 hourly ones up to 22:00, plus three in the last hour.
        assertEquals((1..26).map { "Program $it" }, adapter.cells.map { it.title })
        val now = adapter.calcOffsetForCurrentTime().toInt()
        // the stub's slots: one an hour, the last hour's at 23:00, 23:30 and 23:45
        val time = LocalTime.now(ZoneId.of("America/Chicago"))
        // At 14:10 this gives program 15, and at 23:50 it gives 24 + 2 = 26.
        val program = time.hour + 1 + if (time.hour == 23) listOf(30, 45).count { time.minute >= it } else 0
        assertEquals("Program $program", adapter.cells.single { now >= it.left && now < it.right }.title)
        // the current time at mid-width, as far as the day's ends let it
        assertEquals((now - table.width / 2).coerceIn(0, adapter.widthPx - table.width).toFloat(), table.scrollX.toFloat(), 2f)
    }

    @Test
    fun thePbsScheduleSectionShowsTheDayOfTheLayoutsFirstTvChannel() {
        val adapter = table(startMain(), "On KCRV TV today").adapter!!
        // stub data/pbs/tvss/kcrv.json: feed KCRVDT has twelve two-hour programs
        assertEquals((1..12).map { "TV Program $it" }, adapter.cells.map { it.title })
        val now = adapter.calcOffsetForCurrentTime().toInt()
        val hour = LocalTime.now(ZoneId.of("America/Chicago")).hour
        // Programs are two hours long, so at hour 13 the current one is 13 / 2 + 1 = 7.
        assertEquals("TV Program ${hour / 2 + 1}", adapter.cells.single { now >= it.left && now < it.right }.title)
    }

    private var taps = 0

    private fun tapNextProgram(table: Table) {
        val adapter = table.adapter!!
        // The first cell after now, which is the one the reminder and favorite steps expect.
        val next = adapter.cells.first { adapter.isFuture(it) }
        table.scrollTo(next.left, 0)
        val content = table.getChildAt(0)
        // 5 px into the cell, so the touch lands inside it, not on its edge.
        val x = next.left + 5f
        // taps a second apart, so that no two make a double tap
        val t = ++taps * 1000L
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100f, 0))
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 100f, 0))
        idle()
        assertTrue(adapter.selected === next && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aReminderOnAFutureProgramIsAnExactAlarmWithTheAlarmBroadcastUnlessExactAlarmsAreRefusedAndItsDialogAddsItToFavorites() {
        // the station's clock at noon, so that its day has programs to come at any hour
        val a = startMain(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour).id)
        val table = table(a)
        val alarms = shadowOf(App.ctx().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // With exact alarms refused, the positive button shows the rationale instead of
        // scheduling.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        tapNextProgram(table)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(alarms.nextScheduledAlarm)
        assertEquals(a.getString(R.string.alarm_permission_rationale),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // the settings screen that the rationale opens lets the user allow exact alarms only for an app that declares it
        assertTrue(Manifest.permission.SCHEDULE_EXACT_ALARM in a.packageManager.getPackageInfo(a.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        tapNextProgram(table)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        // the alarm's broadcast reaches AlarmService's receiver (its filter holds the intent's action and categories)
        val receiver = shadowOf(App.ctx()).registeredReceivers.single { it.intentFilter.hasAction(AlarmService.ACTION_ALARM) }
        // match returns a negative code when the intent doesn't fit the filter.
        assertTrue(receiver.intentFilter.match(a.contentResolver, shadowOf(alarm!!.operation).savedIntent, false, "") >= 0)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())

        // the program's dialog also adds it to favorites, once however often, and the live page shows it at once
        val title = table.adapter!!.let { t -> t.cells.first { t.isFuture(it) }.title }
        // Two adds of the same program must leave it in favorites once.
        repeat(2) {
            // The table is looked up again on each pass rather than reused.
            tapNextProgram(table(a))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            idle()
        }
        assertEquals(listOf(title), Dependencies.get().favoriteManager().favorites.map { it.title })
        StartFlow.await { liveSections(a).firstOrNull { it.items() == listOf(title) } }
    }
}
