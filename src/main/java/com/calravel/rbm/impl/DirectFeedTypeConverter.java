/*
 * Maps a direct feed type between XML text and its enum constant for a Simple XML field. Reading
 * trims the text and needs the exact constant name, letter case included. Writing emits the
 * constant's name, so written values read back unchanged.
 */
package com.calravel.rbm.impl;

import com.google.common.base.Enums;
import com.calravel.rbm.data.StationLayout;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads a direct feed type by its name; an unknown one reads as null.
 */
public class DirectFeedTypeConverter implements Converter<StationLayout.DirectFeedType> {

    @Override
    public StationLayout.DirectFeedType read(InputNode node) throws Exception {
        String value = node.getValue();
        return value == null ? null : Enums.getIfPresent(StationLayout.DirectFeedType.class, value.trim()).orNull();
    }

    @Override
    public void write(OutputNode node, StationLayout.DirectFeedType value) {
        node.setValue(value.name());
    }
}
