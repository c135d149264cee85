package com.calravel.pma.feature.pbs.passport

import android.content.Context
import android.content.Intent
import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity

/** PBS Passport sign-in. */
class LoginActivity : TitledPageActivity(R.string.page_login) {
    companion object {
        @JvmStatic
        fun start(context: Context) = context.startActivity(Intent(context, LoginActivity::class.java))
    }
}
