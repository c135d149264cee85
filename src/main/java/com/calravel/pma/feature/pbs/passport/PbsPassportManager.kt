package com.calravel.pma.feature.pbs.passport

/**
 * Decides whether the listener may watch PBS Passport (members-only) videos.
 */
interface PbsPassportManager {
    /** Blocking: true when no Passport is needed, or the listener's membership gives access now. */
    fun resolvePassportAccess(needPassport: Boolean): Boolean
}
