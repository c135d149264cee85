package com.calravel.pma.feature.pbs.tvss.data

import com.calravel.commons.connection.http.Httpx
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Schedule
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.currentKtxLocalDateTime
import com.google.gson.JsonParser
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.datetime.toJavaLocalDate

/**
 * The PBS TV Schedules Service (TVSS): a day's listings of a station's TV feeds, by its call sign
 * (GET services.pbs.org/tvss/{call sign}/day/{yyyyMMdd}/, JSON `feeds` with their `listings`).
 */
object PbsTvSchedule {
    private const val TVSS_URL = "https://services.pbs.org/tvss/"

    private val slotTime = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US)

    /**
     * The station's day of the layout's first channel (pbsChannelIds "CALLSIGN*FEED:n,...": the feed
     * whose short name is FEED) as schedule slots, each listing's "HHmm" start_time for its minutes.
     */
    fun getDaySchedule(station: Station, layout: StationLayout): List<Schedule> {
        // The station's own date, so the listings are for its local day.
        val today = station.currentKtxLocalDateTime().date
        val date = today.toJavaLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE)
        // Throws if the layout has no schedule key. The call sign is lower-cased in the path.
        val body = Httpx.getString("$TVSS_URL${layout.getPbsScheduleKey()!!.lowercase()}/day/$date/")
        val feed = JsonParser.parseString(body).asJsonObject["feeds"].asJsonArray.map { it.asJsonObject }
            .first { it["short_name"].asString.equals(layout.getFirstParsedPbsChannelId(), ignoreCase = true) }
        return feed["listings"].asJsonArray.map { it.asJsonObject }.map { listing ->
            val start = LocalTime.parse(listing["start_time"].asString, DateTimeFormatter.ofPattern("HHmm"))
            Schedule().apply {
                // The same feed, date and start always give the same id on each load.
                id = "${feed["short_name"].asString}/$date/$start".hashCode()
                startTime = start.format(slotTime)
                // Past midnight the time wraps: 23:30 plus 60 minutes gives "12:30:00 AM".
                endTime = start.plusMinutes(listing["minutes"].asLong).format(slotTime)
                program = Program().apply {
                    id = listing["program_id"].asInt
                    title = listing["title"].asString
                }
                stationId = station.id
                // Every slot is dated today, including one that ends after midnight.
                day = today
            }
        }
    }
}
