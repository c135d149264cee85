package com.calravel.pma.feature.pbs.mm.data.net.dto;

import androidx.annotation.Nullable;

import com.calravel.pma.feature.pbs.mm.data.net.Api;

import java.util.ArrayList;

/** A Media Manager answer: its data (one value or a page of them) and the next page's address. */
public class Response<T> {
    public T data;
    public Links links;

    @Nullable
    public String next() {
        // Null ends paging: no links object, or no next page.
        return links == null ? null : links.next;
    }

    public static class Links {
        public String next;
    }

    /** One object: its type, id and attributes. */
    public static class Value<X> {
        public Api.DataType type;
        public String id;
        public X attributes;
    }

    /**
     * A named subclass keeps its element type at runtime, so Gson can read a list of Values into
     * it.
     */
    public static class Array<X> extends ArrayList<Value<X>> {
    }
}
