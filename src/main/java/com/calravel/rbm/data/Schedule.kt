/*
 * Maps a schedule XML element to one station's program between a start and an end clock time. The
 * day is assigned in code after parsing.
 */
package com.calravel.rbm.data

import kotlinx.datetime.LocalDate
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "schedule", strict = false)
class Schedule {

    @field:Element(name = "id", required = false)
    var id: Int = 0

    @field:Element(name = "end-clock-time", required = false)
    var endTime: String? = null

    @field:Element(name = "start-clock-time", required = false)
    var startTime: String? = null

    @field:Element(name = "program", required = false)
    var program: Program? = null

    @field:Element(name = "station-id", required = false)
    var stationId: Int = 0

    /**
     * Not mapped from XML, so it is unset after parsing; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var day: LocalDate
}
