/*
 * Extension helpers on Station that classify its schedule source and streams and read the current
 * clock in the station's own time zone. getKtxTimeZone resolves that zone. The kotlinx date-time
 * helpers fall back to the system default zone when it returns null.
 */
@file:JvmName("Stations")

package com.calravel.rbm.data

import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.datetime.Clock
import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toLocalDateTime

/**
 * Any source other than "None", in any letter case, counts as having a schedule.
 */
fun Station.hasSchedule() = !scheduleLiveSource.equals("None", ignoreCase = true)

fun Station.hasStream() = streams.isNotEmpty()

/**
 * The clock and the fallback zone are parameters so callers can supply fixed values. The fallback
 * lambda is invoked only when the station resolves no zone.
 */
fun Station.currentKtxLocalDateTime(
    clock: Clock = Clock.System,
    fallbackTimeZone: () -> TimeZone = TimeZone.Companion::currentSystemDefault,
): LocalDateTime {
    return clock.now().toLocalDateTime(this.getKtxTimeZone() ?: fallbackTimeZone())
}

fun Station.currentKtxLocalDate(): LocalDate {
    return Clock.System.now().toLocalDateTime(this.getKtxTimeZone()
        ?: TimeZone.currentSystemDefault()).date
}

fun Station.currentJavaZdt(): ZonedDateTime {
    // Takes the zone ID directly, with no offset or system-default fallback.
    return ZonedDateTime.now(ZoneId.of(this.timeZone))
}

/**
 * A named zone ID takes priority over timeZoneOffset, and with neither the result is null.
 * TimeZone.of throws for an unrecognised ID.
 */
fun Station.getKtxTimeZone(): TimeZone? {
    val zoneId = this.timeZone
    return if (zoneId != null) {
        TimeZone.of(zoneId)
    } else {
        this.timeZoneOffset?.let {
            FixedOffsetTimeZone(UtcOffset(it.toInt()))
        }
    }
}

fun Station.isSchedulePbs(): Boolean {
    return scheduleLiveSource.equals("PBSSchedule", ignoreCase = true)
}

fun Station.isScheduleRbm(): Boolean {
    return scheduleLiveSource.equals("RBMSchedule", ignoreCase = true)
}

fun Station.currentKtxLocalDateTime(): LocalDateTime {
    return currentKtxLocalDateTime(Clock.System)
}

fun Station.currentKtxLocalDateTime(clock: Clock): LocalDateTime {
    return clock.now().toLocalDateTime(this.getKtxTimeZone() ?: TimeZone.currentSystemDefault())
}
