package com.calravel.component;

import android.content.Intent;
import android.net.Uri;

/**
 * A link that opens outside the app, in the app that handles its address.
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
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String toString() {
        return "ExternalLink{" + uri + '}';
    }
}
