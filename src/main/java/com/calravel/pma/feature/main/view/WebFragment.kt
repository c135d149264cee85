/*
 * Shows a page from the launch arguments in a WebView, with action bar items for back, forward,
 * reload, opening in an external browser and sharing. onViewCreated binds the layout, sets up the
 * WebView, may enqueue an audio segment for the player, and then loads the uri. The page start and
 * finish callbacks call syncMenuItems, so the back and forward items follow the WebView history.
 * The binding vb exists only between onViewCreated and onDestroyView; methods that use it return
 * early or throw outside that window. The companion holds the shared WebView settings,
 * external-browser navigation and launch-bundle building.
 */
package com.calravel.pma.feature.main.view

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.view.isVisible
import com.calravel.App
import com.calravel.R
import com.calravel.app.BaseFragment
import com.calravel.component.CustomWebViewClient
import com.calravel.databinding.LayoutWebBinding
import com.calravel.pma.bundleOfLaunchArgs
import com.calravel.pma.core.navigation.NavUtils
import com.calravel.pma.core.navigation.NavigationDatasource
import com.calravel.pma.feature.main.interactor.IsSegmentShareMenuAvailable
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.pma.feature.share.presenter.ShareSegmentNavigationRequest
import com.calravel.pma.application
import com.calravel.pma.getLaunchArgs
import com.calravel.rbm.data.Segment
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class WebFragment() : Hilt_WebFragment(R.layout.layout_web) {
    /**
     * The arguments are read and cast again on each access; the cast throws if the launch
     * arguments are of another type.
     */
    private val args: WebActivity.Arguments get() = getLaunchArgs() as WebActivity.Arguments
    private var uri: Uri? = null
    private var vb: LayoutWebBinding? = null
    /**
     * Taken from the arguments; when set, sharing sends this segment instead of the page title and
     * link.
     */
    private var segment: Segment? = null
    /**
     * The segment this page enqueued for the player, kept so onPause can tell whether the queue
     * still holds it.
     */
    private var story: Segment? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same fallback title is used for the action bar and for the enqueued audio segment.
        val title = args.title ?: "Browser"
        uri = args.uri

        // Throws if the host activity has no action bar.
        actionBar!!.also {
            it.title = title
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(false)
        }

        with(LayoutWebBinding.bind(view)) {
            vb = this

            setupWebViewSettings(webView.settings)

            webView.webChromeClient = WebChromeClientWithLocation(requireActivity())

            webView.webViewClient = object : CustomWebViewClient(progressBar) {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // History can change when a page starts and again when it finishes, so the
                    // menu is synced on both.
                    syncMenuItems()
                }
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    syncMenuItems()
                }
            }
            // PDF downloads are opened through an online document viewer
            webView.setDownloadListener { url, _, _, _, _ ->
                startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        // For example, a last path segment of "Report.PDF" matches "pdf", so the
                        // viewer gets the original URL as its url parameter; any other URL is
                        // handed to ACTION_VIEW unchanged.
                        val u = Uri.parse(url)
                        data = if (u.hasFileExt("pdf")) {
                            Uri.parse("https://docs.google.com/viewer")
                                .buildUpon()
                                .appendQueryParameter("url", url)
                                .build()
                        } else u
                    }
                )
            }
        }
        // A segment is enqueued only when the player is requested and an audio URL is present.
        // story is read back through peek() so that onPause compares against the object the queue
        // actually holds.
        if (args.showPlayer && !args.audioUrl.isNullOrEmpty()) {
            PlayerControlHelper.Enqueuer.setEnqueuedSegment(
                Segment().also {
                    it.title = title
                    it.audioUrl = args.audioUrl
                }
            )
            story = PlayerControlHelper.Enqueuer.peek()
        }
        // The player control is shown whenever showPlayer is set, even if no audio was enqueued.
        if (args.showPlayer) PlayerControlHelper(requireActivity(), view.findViewById<View>(R.id.playerControl).apply { isVisible = true })

        // A null uri loads the empty data URL, which gives a blank page.
        loadUrl(uri)

        args.segment?.let {
            segment = it
        }
    }

    override fun onPause() {
        super.onPause()
        // A story left unplayed leaves the queue when its page closes.
        if (requireActivity().isFinishing && PlayerControlHelper.Enqueuer.peek() === story) {
            // The check compares identity, so a different segment enqueued after this one stays in
            // the queue. isFinishing keeps the story during an ordinary pause.
            PlayerControlHelper.Enqueuer.setEnqueuedSegment(null)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once this is cleared, syncMenuItems, loadUrl and stopLoading return without acting, and
        // the menu handlers that use vb!! would throw.
        vb = null
    }

    /**
     * Cached in onPrepareOptionsMenu; until then syncMenuItems does nothing.
     */
    private var menuItemBack: MenuItem? = null
    private var menuItemForward: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items already in the menu, so only the browser menu is shown.
        menu.clear()
        inflater.inflate(R.menu.webbrowser_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        with(menu) {
            findItem(R.id.more).apply {
                setIcon(R.drawable.abc_ic_menu_overflow_material)
            }
            menuItemBack = findItem(R.id.menu_back)
            menuItemForward = findItem(R.id.menu_forward)

            // The share item must exist; if it is missing, error throws IllegalStateException.
            findItem(R.id.menu_share)?.apply {
                setupIconColor(this)

                setVisible(isShareMenuVisible(args))
            } ?: run {
                error("can't find menu item")
            }
            syncMenuItems()
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Without a segment, sharing the page link is always offered; with one,
     * IsSegmentShareMenuAvailable decides.
     */
    private fun isShareMenuVisible(args: WebActivity.Arguments): Boolean {
        return args.segment?.let {
            IsSegmentShareMenuAvailable(requireContext()).invoke(it)
        } ?: true
    }

    private fun setupIconColor(menuItem: MenuItem) {
        val drawable = menuItem.icon
        val color = resources.getColor(R.color.actionbar_icons)
        // An item without an icon is left untouched.
        drawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_back -> {
                if (vb!!.webView.canGoBack())
                    vb!!.webView.goBack()
            }
            R.id.menu_forward -> {
                if (vb!!.webView.canGoForward())
                    vb!!.webView.goForward()
            }
            R.id.menu_update -> {
                loadUrl(uri)
            }
            R.id.menu_browser -> {
                startInBrowser(uri?.toString())
            }
            R.id.menu_share -> {
                onMenuShareSelected()
            }
        }
        // The result of super is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    private fun onMenuShareSelected() {
        val request =
            segment?.let {
                ShareSegmentNavigationRequest(segment = it)
            } ?: run {
                // The elvis binds as args.title ?: (webView.title.orEmpty()), so an argument title
                // wins and a missing page title becomes empty. checkNotNull throws if the view is
                // gone.
                ShareSegmentNavigationRequest(
                    message = args.title ?: checkNotNull(vb).webView.title
                    .orEmpty(),
                    linkToContent = uri?.toString()
                )
            }
        requireContext().application.navigation.router.navigate(request)
    }

    internal fun syncMenuItems() {
        // If the back item is not cached yet, this returns before the forward item is updated too.
        with(vb ?: return) {
            (menuItemBack ?: return).isVisible = webView.canGoBack()
            menuItemForward?.isVisible = webView.canGoForward()
        }
    }

    /**
     * Exposed to code outside the fragment; it does nothing when the view is destroyed.
     */
    internal fun stopLoading() {
        with(vb ?: return) {
            webView.stopLoading()
            // Loading an empty data URL replaces whatever page was showing, so a stopped page is
            // not left half-drawn on screen; a reload here would load the stopped page again
            // before the empty one commits.
            webView.loadUrl(DATA_EMPTY)
        }
    }

    private fun loadUrl(uri: Uri?) {
        with(vb ?: return) {
            // Shown before each load, including reloads from the update item.
            progressBar.isVisible = true
            webView.loadUrl(uri?.toString() ?: DATA_EMPTY)
        }
    }

    companion object {
        /**
         * A plain-text data URL with an empty body, which loads as a blank page.
         */
        private const val DATA_EMPTY = "data:text/plain;utf-8,"

        @JvmStatic
        fun startInBrowser(url: String?) {
            // When no browser navigation can be built, nothing happens.
            val request = NavigationDatasource.createBrowserNavigation(url) ?: return
            App.ctx()!!.navigation.router.navigate(request)
        }

        @JvmStatic
        fun bundleOfLaunchArgs(url: String, title: String): Bundle =
            WebActivity.Arguments(NavUtils.fixHttpUrl(url), title).bundleOfLaunchArgs()

        internal fun setupWebViewSettings(webSettings: WebSettings) {
            val app = App.ctx()!!

            with(webSettings) {
                allowFileAccess = true
                builtInZoomControls = true
                domStorageEnabled = true
                setGeolocationEnabled(true)
                javaScriptCanOpenWindowsAutomatically = true
                javaScriptEnabled = true
                loadsImagesAutomatically = true
                loadWithOverviewMode = true
                @Suppress("DEPRECATION")
                pluginState = WebSettings.PluginState.ON
                useWideViewPort = true
                // The app's agent string is appended to the WebView default, not put in its place.
                userAgentString = "$userAgentString ${App.getUserAgent()}"
                // With startVideosAutomatically true, media may start without a user gesture.
                mediaPlaybackRequiresUserGesture = !app.resources.getBoolean(R.bool.startVideosAutomatically)

                setMixedContentMode(this)
                // built-in zoom:
                builtInZoomControls = true
                // Pinch zoom stays on while the on-screen zoom buttons are hidden.
                displayZoomControls = false
            }
        }

        private fun setMixedContentMode(webSettings: WebSettings) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        private fun Uri.hasFileExt(e: String): Boolean {
            // The comparison ignores case, e.g. "a.Pdf" with "pdf" matches ".pdf"; a URI without a
            // path segment gives false.
            return lastPathSegment?.lowercase()?.endsWith(".${e.lowercase()}") == true
        }
    }
}
