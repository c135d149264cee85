/*
 * Turns the raw bytes of an ICY metadata block into an ordered map of field names to values, and
 * passes it to one listener. That listener can be a Composite, which hands it on to several.
 * IcyInputStream gives each block it takes out of the audio to read. A zero-length block never
 * reaches read, and a block with no matching field reaches no listener.
 */
package com.calravel.player.stream.icy;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of ICY metadata blocks (StreamTitle='…';StreamUrl='…';) and hands each non-empty
 * one to its listener.
 */
public class IcyReader {

    /**
     * The lazy .*? stops each value at the first "';", so StreamTitle='A - B';StreamUrl='x'; gives
     * two fields. DOTALL lets a value run across line breaks, and a value that itself holds "';"
     * ends there.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';", Pattern.DOTALL);

    public interface OnMetadataListener {
        void onMetadata(IcyMetadata metadata);

        class Composite implements OnMetadataListener {
            /**
             * Copy-on-write lets a listener be added or removed while onMetadata is looping: the
             * loop keeps its snapshot and does not fail.
             */
            private final List<OnMetadataListener> listeners = new CopyOnWriteArrayList<>();

            public void add(OnMetadataListener listener) {
                listeners.add(listener);
            }

            public void remove(OnMetadataListener listener) {
                listeners.remove(listener);
            }

            @Override
            public void onMetadata(IcyMetadata metadata) {
                for (OnMetadataListener listener : listeners) {
                    listener.onMetadata(metadata);
                }
            }
        }
    }

    private final OnMetadataListener listener;

    public IcyReader(OnMetadataListener listener) {
        this.listener = listener;
    }

    /**
     * A block as sent: its text padded with zero bytes to a multiple of 16.
     */
    void read(byte[] block) {
        // The zero-byte padding decodes to NUL characters after the last ';', so it matches no
        // field.
        String text = new String(block, StandardCharsets.UTF_8);
        Map<String, String> data = new LinkedHashMap<>();
        Matcher matcher = FIELD.matcher(text);
        while (matcher.find()) {
            // A repeated name keeps its first position in the map but takes the last value.
            data.put(matcher.group(1), matcher.group(2));
        }
        if (!data.isEmpty()) {
            listener.onMetadata(new IcyMetadata(data));
        }
    }
}
