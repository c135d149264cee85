package com.calravel.commons.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

/**
 * Static access to the application context.
 */
public class Ctx {

    public static Context get() {
        return BaseApp.getInstance();
    }

    /** The activity that the context is or wraps, or null. */
    @Nullable
    public static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
