package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * An entry of a station's news feeds list; its contents are not read by the app.
 */
@Root(name = "station-news-feed", strict = false)
public class NewsFeed implements Serializable {

    private static final long serialVersionUID = 1L;
}
