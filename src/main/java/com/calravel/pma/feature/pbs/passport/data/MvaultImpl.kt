/*
 * Looks up an email's active membership through the mVault API. check() URL-encodes the email into
 * the station's active-membership filter URL and fetches it with basic auth using the key and
 * secret. It then parses the JSON into a MembershipInfo, or null. For one fixed guest test
 * address, a made-up active membership replaces whatever the service returned. Network and JSON
 * failures propagate to the caller.
 */
package com.calravel.pma.feature.pbs.passport.data

import android.util.Log

import com.calravel.commons.connection.http.Httpx
import com.calravel.commons.lang.LangUtils
import com.calravel.pma.feature.pbs.passport.entity.MembershipInfo

import java.io.IOException
import java.net.URLEncoder
import java.time.ZonedDateTime

import org.json.JSONException
import org.json.JSONObject

class MvaultImpl(
    private val mvaultStationId: String,
    private val mvaultApiKay: String,
    private val mvaultApiSecret: String
) {
    @Suppress("BlockingMethodInNonBlockingContext")
    @Throws(IOException::class, JSONException::class)
    fun check(email: String?): MembershipInfo? {
        // A null email returns null without any request.
        if (email == null) return null
        val response = performRequest(email)
        val info = parse(response)
        // The override is applied after the request, so the guest address still hits the network
        // and can still throw.
        val overrideInfo = overrideInfoForGuestAccount(email)
        return overrideInfo ?: info
    }

    private fun overrideInfoForGuestAccount(email: String): MembershipInfo? {
        return if (email.isGuestTestAccountMail()) {
            val now = ZonedDateTime.now()
            // Start one day ago and grace period ending one day ahead give a window that makes
            // hasAccess() true now.
            MembershipInfo(
                MembershipInfo.STATUS_ON,
                now.minusDays(1),
                now.plusDays(1),
                now.plusDays(1)
            )
        } else null
    }

    @Throws(IOException::class)
    protected fun performRequest(email: String): String {
        val url = String.format(
            TPL_API_CALL,
            mvaultStationId,
            URLEncoder.encode(email, "UTF-8")
        )

        return Httpx.request(url).authBasic(mvaultApiKay, mvaultApiSecret).execute().body!!.string()
    }

    @Throws(JSONException::class)
    private fun parse(response: String): MembershipInfo? {
        val json = JSONObject(response)
        // When the response has an errors field, it is logged and the result is null, even if
        // objects are present.
        LangUtils.optString(json, "errors")?.let {
            Log.i(TAG, "Mvault check error: $it")
            return null
        }
        // No active membership: mVault answers with no objects.
        val membershipInfo = json.getJSONArray("objects").optJSONObject(0) ?: return null
        val status = membershipInfo.getString("status")
        // getString throws JSONException if a field is absent, and ZonedDateTime.parse throws on
        // text it cannot read.
        val startDate = ZonedDateTime.parse(membershipInfo.getString("start_date"))
        val gracePeriod = ZonedDateTime.parse(membershipInfo.getString("grace_period"))
        val expireDate = ZonedDateTime.parse(membershipInfo.getString("expire_date"))
        return MembershipInfo(status, startDate, gracePeriod, expireDate)
    }

    companion object {
        private const val GUEST_TEST_ACCOUNT = "guest.user@mailbox.example"
        const val TPL_API_CALL =
            "https://mvault.services.pbs.org/api/%s/memberships/filter/active?email=%s"
        const val TAG = "Mvault"

        @JvmStatic
        fun String.isGuestTestAccountMail() =
            equals(GUEST_TEST_ACCOUNT, ignoreCase = true)
    }
}
