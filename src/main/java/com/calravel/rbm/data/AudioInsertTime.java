package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A point of a program's audio where an insert is played.
 */
@Root(name = "audio-insert-time", strict = false)
public class AudioInsertTime implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The element's text, kept as given; null when the element has no text.
     */
    @Text(required = false)
    private String time;
}
