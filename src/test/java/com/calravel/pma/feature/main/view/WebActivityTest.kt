/*
 * A single Robolectric test opens WebActivity on a page from the StubServer, after first fetching
 * that page over OkHttp to confirm the stub serves it. It then checks the loaded URL and the
 * toolbar title. It drives WebFragment's back, forward, reload and share menu items against the
 * shadow WebView, and it reads the share chooser's text.
 */
package com.calravel.pma.feature.main.view

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.webkit.WebView
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.pma.pmaIntent
import com.calravel.stubs.StubServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    private val server = StubServer().start()

    @After
    fun tearDown() = server.close()

    @Test
    fun thePageLoadsItsMenuActsOnTheWebViewAndShareSendsTitleAndLink() {
        StartFlow.start(server)
        val page = "${server.baseUrl}/web/page.html"
        // The fetched body doubles as the assertion message, so a failure shows what the server
        // actually returned.
        val served = OkHttpClient().newCall(Request.Builder().url(page).build()).execute().use { it.body!!.string() }
        assertTrue(served, "<title>Calravel Community</title>" in served)

        // pmaIntent packs the page URI and title into the intent the activity reads on start.
        val web = Robolectric.buildActivity(WebActivity::class.java, pmaIntent(WebActivity::class, WebActivity.Arguments(Uri.parse(page), "Community"))).setup().get()
        shadowOf(getMainLooper()).idle()
        val view = web.findViewById<WebView>(R.id.webView)
        assertEquals(page, shadowOf(view).lastLoadedUrl)
        assertEquals("Community", web.supportActionBar!!.title)
        // single() fails unless the activity holds exactly one fragment.
        val fragment = web.supportFragmentManager.fragments.single() as WebFragment

        // a link followed (the shadow WebView keeps no history of its own), then back, forward and reload
        shadowOf(view).pushEntryToHistory(page)
        shadowOf(view).pushEntryToHistory("${server.baseUrl}/renew.html")
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.menu_back))
        assertEquals(1, shadowOf(view).goBackInvocations)
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.menu_forward))
        assertEquals(1, shadowOf(view).goForwardInvocations)
        // After another URL is loaded, the update item makes page the last loaded URL again, so
        // reload goes to the starting address, not the current one.
        view.loadUrl("${server.baseUrl}/renew.html")
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.menu_update))
        assertEquals(page, shadowOf(view).lastLoadedUrl)

        fragment.onOptionsItemSelected(RoboMenuItem(R.id.menu_share))
        val dialog = StartFlow.await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        val methods = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("E-mail", "Text message", "More…"), methods)
        // The More… entry leads to a chooser whose EXTRA_INTENT carries the share text: the title,
        // a space, then the link.
        shadowOf(dialog).clickOnItem(methods.indexOf("More…"))
        val send = shadowOf(web).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Community $page", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
