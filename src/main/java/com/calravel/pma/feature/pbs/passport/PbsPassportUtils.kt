package com.calravel.pma.feature.pbs.passport

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calravel.R
import com.calravel.commons.extension.android.content.start

/** PBS Passport's pages outside the app. */
object PbsPassportUtils {
    /** Opens PBS's page about Passport in the browser. */
    @JvmStatic
    fun startLearnMore(context: Context) =
        Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.pbs__passport_learn_more_url))).start(context)
}
