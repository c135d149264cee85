package com.calravel.component

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.core.view.isVisible

/** Loads the links of a page in its own WebView, with the progress bar shown while a page loads. */
open class CustomWebViewClient(private val progressBar: ProgressBar) : WebViewClient() {
    /**
     * The bar shows from each page start to the next finish. A subclass that overrides these must
     * call super to keep the bar in step.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        progressBar.isVisible = true
    }

    override fun onPageFinished(view: WebView, url: String) {
        progressBar.isVisible = false
    }
}
