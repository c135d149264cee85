/*
 * Simple-xml converter between Joda DateTime and ISO-8601 text: DateTime.parse reads it, and
 * DateTime's own ISO toString writes it.
 */
package com.calravel.rbm.impl;

import org.joda.time.DateTime;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads a campaign date in ISO-8601 form, such as 2026-12-01T00:00:00-06:00.
 */
public class DateTimeConverter implements Converter<DateTime> {

    @Override
    public DateTime read(InputNode node) throws Exception {
        String value = node.getValue();
        // Surrounding whitespace is trimmed, and the parsed offset becomes the DateTime's zone.
        return value == null ? null : DateTime.parse(value.trim());
    }

    @Override
    public void write(OutputNode node, DateTime value) {
        node.setValue(value.toString());
    }
}
