/*
 * Binds the web layout: a FrameLayout root holding a ProgressBar and a WebView, the pair that
 * CustomWebViewClient needs to show the bar while a page loads. Only the three-argument inflate
 * exists, so callers always pass a parent and an attach flag.
 */
package com.calravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calravel.R;

/** View binding of layout_web.xml, in the form view binding generates. */
public final class LayoutWebBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final WebView webView;

  private LayoutWebBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.webView = webView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutWebBinding bind(@NonNull View rootView) {
    ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
    WebView webView = rootView.findViewById(R.id.webView);
    // Both lookups run before a single check. The message names progressBar's id when the progress
    // bar is missing and webView's id otherwise, so when both are missing only R.id.progressBar is
    // reported.
    if (progressBar == null || webView == null) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(progressBar == null ? R.id.progressBar : R.id.webView)));
    }
    return new LayoutWebBinding((FrameLayout) rootView, progressBar, webView);
  }
}
