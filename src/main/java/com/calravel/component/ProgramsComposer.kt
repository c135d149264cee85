package com.calravel.component

import com.calravel.rbm.data.Program
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lays out the on-demand lists with their section headers (the strings in the lists): programs
 * under the station's name and the letters, a program's segments under their air dates.
 */
class ProgramsComposer {

    /** [top] under [stationName], then [programs] under the letter their title starts with ("#" for any other). */
    fun aggregate(programs: List<Program>, top: List<Program>, alphabet: Array<String>, stationName: String): List<Any> {
        // A title goes under the first alphabet entry it starts with, ignoring case. A null or
        // unmatched title goes under "#".
        val sections = programs.groupBy { p -> alphabet.firstOrNull { p.title.orEmpty().startsWith(it, ignoreCase = true) } ?: "#" }
        // No station header is added when top is empty.
        val head = if (top.isEmpty()) emptyList() else listOf(stationName) + top
        // Sections follow the alphabet's order, then "#", and letters with no programs get no
        // header. For example, alphabet A, B with titles "abc" and "9am" gives A, abc, #, 9am.
        return head + (alphabet.toList() + "#").flatMap { letter -> sections[letter]?.let { listOf(letter) + it }.orEmpty() }
    }

    /** The program's segments, under the day, week, month or year they aired by its grouping style. */
    fun segments(program: Program): List<Any> {
        val pattern = when (program.groupingStyle) {
            Program.ProgramGroupingStyle.SEPARATE -> return program.segments
            Program.ProgramGroupingStyle.DAY -> "EEEE, MMMM d, yyyy"
            Program.ProgramGroupingStyle.WEEK -> "'Week' w, yyyy"
            Program.ProgramGroupingStyle.MONTH -> "MMMM yyyy"
            Program.ProgramGroupingStyle.YEAR -> "yyyy"
        }
        // Locale.US keeps month and weekday names in English whatever the device locale. A new
        // format on each call, since SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat(pattern, Locale.US)
        // groupBy keeps the order in which dates first appear. Segments with no air date group
        // under "" and get no header.
        return program.segments.groupBy { it.airDate?.let(format::format).orEmpty() }
            .flatMap { (date, segments) -> if (date.isEmpty()) segments else listOf(date) + segments }
    }
}
