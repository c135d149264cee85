package com.calravel.rbm.data;

/**
 * How a segment is shown; set by the code that builds segments from feeds. No value is named by
 * the code yet.
 */
public enum DisplayMethod {
}
