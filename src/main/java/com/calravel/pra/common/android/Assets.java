package com.calravel.pra.common.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's assets.
 */
public class Assets {

    /** The whole text of the asset at the path, read as UTF-8. */
    public static String read(Context context, String path) throws IOException {
        // try-with-resources closes the stream even when reading fails. A missing asset throws
        // IOException from open.
        try (InputStream in = context.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
