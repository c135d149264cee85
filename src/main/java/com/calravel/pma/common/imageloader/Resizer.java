package com.calravel.pma.common.imageloader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.calravel.R;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.extension.android.content.res.Res;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image addresses at the size a view shows them, through the image resizer service named by
 * R.string.image_resizer_url, and the image loader's downloader.
 */
public class Resizer {

    public enum ImageJustify {
        NONE
    }

    /**
     * The image at width x height and quality (0-100), justified in its box, in the format when
     * one is given; the image's own address while no resizer is set.
     */
    public static String createResizerUri(int width, int height, int quality, ImageJustify justify,
                                          String url, @Nullable String format) {
        String resizer = Res.str(R.string.image_resizer_url);
        // With an empty resizer address, images load from their own address at full size.
        if (resizer.isEmpty()) return url;
        // appendQueryParameter encodes the image url, so its own "?" and "&" stay inside the one
        // parameter. For example, 300, 200, 80, NONE, "png" gives
        // …?url=…&width=300&height=200&quality=80&justify=none&format=png.
        Uri.Builder b = Uri.parse(resizer).buildUpon()
                .appendQueryParameter("url", url)
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .appendQueryParameter("quality", String.valueOf(quality))
                .appendQueryParameter("justify", justify.name().toLowerCase());
        if (format != null) b.appendQueryParameter("format", format);
        return b.build().toString();
    }

    /**
     * Downloads images through the app's shared HTTP client, with its user agent and timeouts.
     */
    public static class CustomImageDownloader extends BaseImageDownloader {

        public CustomImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
            // Goes through the app's HTTP client instead of the loader's own connection.
            return Httpx.getInputStream(imageUri);
        }
    }
}
