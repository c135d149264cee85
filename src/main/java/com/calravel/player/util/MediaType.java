package com.calravel.player.util;

import android.net.Uri;

/**
 * The kind of media a uri names, told from the extension of its path.
 */
public enum MediaType {
    M3U8, OTHER;

    public static MediaType inferFrom(Uri uri) {
        String path = uri.getPath();
        // Only the path counts: "/a/x.M3U8?t=1" is M3U8, and a null path gives OTHER.
        return path != null && path.toLowerCase().endsWith(".m3u8") ? M3U8 : OTHER;
    }
}
