package com.calravel.commons.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/** View helpers: text from HTML, dp to pixels, the display's width, texts set on views found by id. */
public final class Ui {
    private Ui() {
    }

    public static CharSequence fromHtml(@Nullable String html) {
        // Null gives empty text instead of an exception. Compact mode separates block elements
        // with single line breaks.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_COMPACT);
    }

    /** Density-independent pixels as whole pixels of the context's display (the system's without one). */
    public static int dp2px(@Nullable Context context, float dp) {
        Resources res = context == null ? Resources.getSystem() : context.getResources();
        // Example: 16 dp at density 2.0 gives 32 px. Rounding rather than truncating makes 0.6 px
        // give 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The view under root with the id; throws when there is none. */
    public static View find(View root, @IdRes int id) {
        View view = root.findViewById(id);
        // Fails here, naming the id, instead of with a null pointer at the caller.
        if (view == null) throw new IllegalArgumentException("No view " + root.getResources().getResourceName(id));
        return view;
    }

    public static void setText(View root, @IdRes int id, @Nullable CharSequence text) {
        ((TextView) find(root, id)).setText(text);
    }

    /** Shows the text, or hides the view when there is none. */
    public static void setTextOrGone(TextView view, @Nullable String text) {
        view.setText(text);
        // An empty string hides the view too; the text is set either way.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
