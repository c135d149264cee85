package com.calravel.component;

import android.content.Intent;
import android.net.Uri;

import com.calravel.pma.PmaKt;
import com.calravel.pma.feature.main.view.WebActivity;

import kotlin.jvm.JvmClassMappingKt;

/**
 * A link that opens outside the main screen: a web page in the app's web screen, any other address
 * in the app that handles it.
 */
public class ExternalLink {

    private final Uri uri;
    private final boolean newTask;

    /** With newTask the link opens in a task of its own. */
    public ExternalLink(Uri uri, boolean newTask) {
        this.uri = uri;
        this.newTask = newTask;
    }

    public Intent intent() {
        final String scheme = uri.getScheme();
        // Only http and https go to WebActivity, and the test is case-sensitive. A null scheme or
        // any other scheme falls through to ACTION_VIEW.
        final Intent intent = "http".equals(scheme) || "https".equals(scheme)
                ? PmaKt.pmaIntent(JvmClassMappingKt.getKotlinClass(WebActivity.class),
                        new WebActivity.Arguments(uri, null, false, null, null))
                : new Intent(Intent.ACTION_VIEW, uri);
        // Android needs this flag when the intent is started from outside an activity.
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String toString() {
        return "ExternalLink{" + uri + '}';
    }
}
