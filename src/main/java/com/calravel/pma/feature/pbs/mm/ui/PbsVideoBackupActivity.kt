package com.calravel.pma.feature.pbs.mm.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** Plays a PBS video that has no address the app's player opens, in PBS's own web player (its embed code). */
class PbsVideoBackupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        // PBS's embed player runs on JavaScript.
        web.settings.javaScriptEnabled = true
        setContentView(web)
        // The embed code is shown as a page with no base address. A missing extra gives an empty
        // page.
        web.loadDataWithBaseURL(null, intent.getStringExtra(EXTRA_PLAYER_CODE).orEmpty(), "text/html", "UTF-8", null)
    }

    companion object {
        private const val EXTRA_PLAYER_CODE = "player_code"

        @JvmStatic
        fun start(context: Context, playerCode: String?) =
            context.startActivity(Intent(context, PbsVideoBackupActivity::class.java).putExtra(EXTRA_PLAYER_CODE, playerCode))
    }
}
