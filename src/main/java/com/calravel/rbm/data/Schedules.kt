/*
 * Turns a Schedule's calendar day and its start and end time strings into java.time local
 * date-times and kotlinx Instants, and flags schedules whose program is blocked. The start path
 * and the end path each parse the time string, attach it to the day, then apply a time zone chosen
 * by the caller to get an Instant. The end path moves a midnight end time onto the next day.
 */
package com.calravel.rbm.data

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Date
import java.util.Locale
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDateTime

// Accepts an optional AM/PM marker in either upper or lower case
private val timeFormatter = DateTimeFormatterBuilder()
    .appendPattern("h:m:s ")
    .optionalStart()
    .appendText(ChronoField.AMPM_OF_DAY, mapOf(0L to "AM", 1L to "PM"))
    .optionalEnd()
    .optionalStart()
    .appendText(ChronoField.AMPM_OF_DAY, mapOf(0L to "am", 1L to "pm"))
    .optionalEnd()
    .toFormatter(Locale.ROOT)

/**
 * Parses in the JVM's default time zone, so the Date it gives is midnight in that zone.
 */
private val isoDateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)


/**
 * Throws IllegalStateException when startTime is null, and DateTimeParseException when the text
 * does not match timeFormatter.
 */
fun Schedule.startJavaLocalTime(): LocalTime {
    return parseLocalTime(checkNotNull(startTime))
}

fun Schedule.startJavaLocalDayTime(): LocalDateTime {
    val jDate = day.toJavaLocalDate()
    val jTime = startJavaLocalTime()
    return jDate.atTime(jTime)
}

fun Schedule.startKtxInstant(timeZone: TimeZone): Instant {
    return startJavaLocalDayTime().toKotlinLocalDateTime().toInstant(timeZone)
}

fun Schedule.endJavaLocalTime(): LocalTime {
    return parseLocalTime(checkNotNull(endTime))
}

fun Schedule.endJavaLocalDateTime(): LocalDateTime {
    val jTime = endJavaLocalTime()
    val jDate = day.toJavaLocalDate()

    // Only exactly 00:00:00 gives zero seconds, so 12:00:01 AM stays on the same day.
    if (jTime.toSecondOfDay() == 0) {
        // a midnight end time means the end of the day, i.e. the start of the next day
        return jDate.plusDays(1).atStartOfDay()
    }
    return jDate.atTime(jTime)

}

fun Schedule.endKtxInstant(timeZone: TimeZone): Instant {
    return endJavaLocalDateTime().toKotlinLocalDateTime().toInstant(timeZone)
}

/**
 * False when there is no program.
 */
val Schedule.blocked: Boolean
    get() = program?.mediaType == Codec.BLOCKED

private fun parseLocalTime(timeString: String): LocalTime {
    return timeFormatter.parse(timeString, LocalTime::from)
}

@Suppress("UNUSED")
@Throws(ParseException::class)
fun kotlinx.datetime.LocalDate.toJavaDate(): Date {
    return isoDateFormatter.parse(this.toString())
        ?: throw IllegalArgumentException("can't parse $this")
}
