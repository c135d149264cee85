package com.calravel.pma.feature.pbs.passport

import com.calravel.App
import com.calravel.pma.feature.pbs.passport.data.MvaultImpl
import javax.inject.Inject

/**
 * Checks the membership of the e-mail the listener registered with (at the station API) with the
 * station's mVault; no login, no e-mail, no membership or an expired one gives no access.
 */
class PbsPassportManagerImpl @Inject constructor(private val mvault: MvaultImpl) : PbsPassportManager {

    override fun resolvePassportAccess(needPassport: Boolean): Boolean {
        // Returns without the mVault lookup when no Passport is needed.
        if (!needPassport) return true
        // No result from check counts as no access.
        return mvault.check(App.ctx().model().registration.email)?.hasAccess() ?: false
    }
}
