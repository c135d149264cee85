/*
 * Loads canned XML server responses bundled in the app's assets, so debugging code can use fixed
 * data in place of live calls. Constant flags mark which snapshots are wanted, and each loader
 * opens an asset through App.ctx(), reads it and passes it to the matching converter or
 * deserializer. Schedule snapshots are chosen by the requested date relative to today.
 */
package com.calravel.pma

import android.content.Context
import android.content.res.AssetManager
import android.util.Log

import com.calravel.App
import com.calravel.commons.serialization.SerDes
import com.calravel.rbm.api.StationGroupResponseConverter
import com.calravel.rbm.data.Schedule
import com.calravel.rbm.data.Station
import com.calravel.rbm.impl.SchedulesResponse

import kotlin.jvm.JvmStatic

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.xml.sax.InputSource

internal object DebugOptions {
    /**
     * These are const vals, so code that tests them sees fixed values at compile time.
     */
    internal const val useStationGroupSnapshot = false
    internal const val useSchedulesSnapshot = false
    internal const val useRiverNprSnapshot = false
    internal const val disableRegistration = false

    @JvmStatic
    fun loadStationGroupSnapshot(): List<Station> {
        // App.ctx() must already return a context, or the !! throws.
        return StationGroupResponseConverter.deserializeXml(
            loadFileFromAssets(App.ctx()!!, "debug/response/snapshot/station_group_586.staging.221207.xml")
        )
    }

    private fun loadFileFromAssets(context: Context, filePath: String): String {
        Log.d("Debug", "Load file from assets: $filePath")
        // The whole asset is read into one string; use closes the reader even if reading fails.
        return context.assets.open(filePath, AssetManager.ACCESS_BUFFER).bufferedReader().use {
            it.readText()
        }
    }

    internal fun loadScheduleSnapshot(date: LocalDate): List<Schedule> {
        // These compare only dayOfYear, so the year of either date is ignored.
        fun LocalDate.isYesterday(today: Int) = dayOfYear == today - 1
        fun LocalDate.isToday(today: Int) = dayOfYear == today
        fun LocalDate.isTomorrow(today: Int) = dayOfYear == today + 1

        // "Today" is taken in US/Eastern time, not the device's zone.
        val tz = TimeZone.of("US/Eastern")
        val nowDate = Clock.System.now().toLocalDateTime(tz).date
        // The day relative to today picks the snapshot file: yesterday maps to 20221206, today to
        // 20221207, tomorrow to 20221208; any other date throws IllegalStateException.
        val dateInt = when {
            date.isYesterday(nowDate.dayOfYear) -> 20221206
            date.isToday(nowDate.dayOfYear) -> 20221207
            date.isTomorrow(nowDate.dayOfYear) -> 20221208
            else -> error("Unsupported range")
        }
        val content = loadFileFromAssets(
            App.ctx()!!,
            "debug/response/snapshot/schedules_14_$dateInt.staging.221207.xml"
        )
        // The XML is parsed into a SchedulesResponse and only its schedules list is returned.
        return SerDes.XML.get().deserialize(content, SchedulesResponse::class.java).schedules
    }

    @JvmStatic
    fun loadRiverNprSnapshot():InputSource {
        // The asset stream is returned open inside the InputSource; the caller reads it.
        return InputSource(App.ctx()!!.assets.open("debug/response/snapshot/river.npr.221129.xml", AssetManager.ACCESS_STREAMING))
    }

}
