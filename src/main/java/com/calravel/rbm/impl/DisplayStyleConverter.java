/*
 * Wraps a layout's display style text in StationLayoutDisplayStyle2 when reading, trimming it and
 * passing null through, and writes back whatever the wrapper's getValue returns. No text is
 * rejected when read.
 */
package com.calravel.rbm.impl;

import com.calravel.rbm.data.StationLayoutDisplayStyle2;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Keeps a layout's display style text, parsed on use by StationLayoutDisplayStyle2.
 */
public class DisplayStyleConverter implements Converter<StationLayoutDisplayStyle2> {

    @Override
    public StationLayoutDisplayStyle2 read(InputNode node) throws Exception {
        String value = node.getValue();
        return new StationLayoutDisplayStyle2(value == null ? null : value.trim());
    }

    @Override
    public void write(OutputNode node, StationLayoutDisplayStyle2 value) {
        node.setValue(value.getValue());
    }
}
