package com.calravel.pma.feature.pbs.passport

import android.content.Context
import android.content.Intent
import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity

/** Stand-in for PBS Passport sign-in: a plain titled page, as no sign-in service is part of the app. */
class LoginActivity : TitledPageActivity(R.string.page_login) {
    companion object {
        /**
         * Takes no extras; every caller gets the same page.
         */
        @JvmStatic
        fun start(context: Context) = context.startActivity(Intent(context, LoginActivity::class.java))
    }
}
