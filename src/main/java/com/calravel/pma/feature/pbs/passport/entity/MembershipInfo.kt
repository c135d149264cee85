/*
 * Holds one membership's status and dates. hasAccess() is true only when the status is exactly
 * "On" and the current time lies strictly between startDate and gracePeriod, so expireDate plays
 * no part.
 */
package com.calravel.pma.feature.pbs.passport.entity

import java.time.ZonedDateTime

data class MembershipInfo(
    val status: String,
    val startDate: ZonedDateTime,
    val gracePeriod: ZonedDateTime,
    val expireDate: ZonedDateTime
) {
    fun hasAccess(): Boolean {
        val now = ZonedDateTime.now()
        if (status == STATUS_ON) {
            if (startDate.isBefore(now) && gracePeriod.isAfter(now)) {
                return true
            }
        }
        return false
    }

    companion object {
        const val STATUS_ON = "On"
    }
}
