package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The network a program comes from, such as NPR.
 */
@Root(name = "network", strict = false)
public class Network implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The element's text; null when the element is empty.
     */
    @Text(required = false)
    private String name;
}
