/*
 * Simple-xml converter between Date and ISO offset date-time text. Reading keeps the instant and
 * drops the offset, and writing emits UTC.
 */
package com.calravel.rbm.impl;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads an air date in ISO-8601 form with its offset, such as 2026-12-01T09:30:00-06:00.
 */
public class AirDateConverter implements Converter<Date> {

    @Override
    public Date read(InputNode node) throws Exception {
        String value = node.getValue();
        // A missing value reads as null, and text without an offset throws. For example, 09:30 at
        // -06:00 reads as the instant 15:30 UTC.
        return value == null ? null : Date.from(OffsetDateTime.parse(value.trim()).toInstant());
    }

    @Override
    public void write(OutputNode node, Date value) {
        // Written at offset UTC, such as 15:30Z, so a round trip does not keep the offset it read.
        node.setValue(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.toInstant().atOffset(ZoneOffset.UTC)));
    }
}
