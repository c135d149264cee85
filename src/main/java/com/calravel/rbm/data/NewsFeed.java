package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An entry of a station's news feeds list: the address of a news feed (RSS or an NPR story list).
 */
@Root(name = "station-news-feed", strict = false)
public class NewsFeed implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Read from feed-url; null when the entry has no such element.
     */
    @Element(name = "feed-url", required = false)
    private String url;

    public String getUrl() {
        return url;
    }
}
