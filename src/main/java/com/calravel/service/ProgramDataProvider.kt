package com.calravel.service

import android.util.Log
import com.calravel.commons.connection.http.Httpx
import com.calravel.pma.DebugOptions
import com.calravel.rbm.RbmApi
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Schedule
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.currentKtxLocalDateTime
import com.calravel.rbm.data.endJavaLocalDateTime
import com.calravel.rbm.data.isScheduleRbm
import com.calravel.rbm.data.startJavaLocalDayTime
import com.calravel.rbm.impl.SchedulesResponse
import com.calravel.refactoring.persistence.mem.MemoryStorage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDateTime
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister

/**
 * The program on the air now on a station, from its RBM schedule of the station's day. Schedules
 * are read from the station API once a day and kept in MemoryStorage's live schedules.
 */
object ProgramDataProvider {

    private const val TAG = "ProgramDataProvider"
    /**
     * A station's day is requested at most once a minute, whether the last load failed or not.
     */
    private const val RETRY_MILLIS = 60_000L

    /** When each station's day was last asked for, so a failed load is not retried at once. */
    private val requested = ConcurrentHashMap<String, Long>()

    /** The current program, loading the day's schedule first if needed (blocks: not on main). */
    @JvmStatic
    fun getCurrentProgram(station: Station): Program? {
        // A program found among the stored slots needs no request.
        findCurrent(station)?.let { return it }
        // The day is the station's own local date, and the stored schedules are keyed by it.
        val day = station.currentKtxLocalDateTime().date
        // Only RBM-scheduled stations are loaded. A failed load is logged, not thrown, and the
        // lookup below then runs on whatever is stored.
        if (station.isScheduleRbm() && shouldRequest(station, day)) runCatching { load(station, day) }.onFailure { Log.w(TAG, "Schedule load failed", it) }
        // Looked up again so that slots a load has just stored are seen.
        return findCurrent(station)
    }

    /** The current program if the day's schedule is at hand; otherwise null, and it is loaded in the background. */
    @JvmStatic
    fun getCurrentProgramOrLoadInBg(station: Station): Program? {
        findCurrent(station)?.let { return it }
        val day = station.currentKtxLocalDateTime().date
        if (station.isScheduleRbm() && shouldRequest(station, day)) {
            // The load runs on the io scheduler. The caller gets null now, and a later call finds
            // the stored slots.
            Completable.fromAction { load(station, day) }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Log.w(TAG, "Schedule load failed", it) })
        }
        return null
    }

    /** The slots of the station's current day, read from the station API when not at hand (blocks: not on main). */
    @JvmStatic
    fun getDaySchedule(station: Station): List<Schedule> {
        val day = station.currentKtxLocalDateTime().date
        val stored = MemoryStorage.Daos.liveSchedule(station.id, day)
        // Loads whenever the stored list is empty, with no retry window and no RBM check. An error
        // from the load reaches the caller.
        if (stored.getAsList().isEmpty()) load(station, day)
        // Read from the store again, after any load.
        return stored.getAsList()
    }

    private fun findCurrent(station: Station): Program? {
        val now = station.currentKtxLocalDateTime()
        val time = now.toJavaLocalDateTime()
        // A slot whose clock times can't be read is passed over.
        return MemoryStorage.Daos.liveSchedule(station.id, now.date).getAsList().firstOrNull {
            // The start is inclusive and the end exclusive, so slots ending and starting at 10:00
            // don't both match at 10:00. The first match in stored order wins.
            runCatching { !time.isBefore(it.startJavaLocalDayTime()) && time.isBefore(it.endJavaLocalDateTime()) }.getOrDefault(false)
        }?.program
    }

    private fun shouldRequest(station: Station, day: LocalDate): Boolean {
        val now = System.currentTimeMillis()
        // The key joins the station id and the day, so a new day is requested at once, even within
        // a minute of the last request.
        val last = requested["${station.id}/$day"]
        if (last != null && now - last < RETRY_MILLIS) return false
        // Stamped before loading, so the minute counts from the attempt, whether it succeeds or
        // fails.
        requested["${station.id}/$day"] = now
        return true
    }

    /** GET /v2/stations/{id}/schedules.xml?date=yyyy-MM-dd: the day's schedule slots. */
    private fun load(station: Station, day: LocalDate) {
        // With the debug option set, the snapshot replaces the network request.
        val schedules: List<Schedule> = if (DebugOptions.useSchedulesSnapshot) DebugOptions.loadScheduleSnapshot(day) else {
            // LocalDate prints as yyyy-MM-dd, the form the date parameter takes.
            val body = Httpx.getString("${RbmApi.config.baseUrl}/v2/stations/${station.id}/schedules.xml?date=$day")
            // The last argument turns strict mode off, so elements that Schedule doesn't map are
            // skipped.
            Persister(AnnotationStrategy()).read(SchedulesResponse::class.java, body, false).schedules
        }
        // Each slot is stamped with the day it was requested for.
        schedules.forEach { it.day = day }
        // Replaces the day's stored list whole. An empty answer stores an empty list, which
        // getDaySchedule will load again.
        MemoryStorage.Daos.liveSchedule(station.id, day).setAsList(schedules)
    }
}
