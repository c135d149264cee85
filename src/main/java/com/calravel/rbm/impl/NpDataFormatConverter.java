package com.calravel.rbm.impl;

import com.calravel.rbm.data.NpDataFormat;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads a now-playing feed format by its name, with or without separators, in any letter case;
 * an unknown one reads as NONE.
 */
public class NpDataFormatConverter implements Converter<NpDataFormat> {

    @Override
    public NpDataFormat read(InputNode node) throws Exception {
        String value = node.getValue();
        // An absent value reads as null, while unknown text reads as NONE.
        if (value == null) return null;
        // "MAPPING_DAILY_JSON", "MappingDailyJson" and "mapping-daily-json" all name the same format.
        String key = value.replaceAll("[^A-Za-z0-9]", "");
        for (NpDataFormat format : NpDataFormat.values()) {
            // Underscores are dropped from the constant name and case is ignored. Whitespace went
            // with the separators, so no trim is needed.
            if (format.name().replace("_", "").equalsIgnoreCase(key)) return format;
        }
        return NpDataFormat.NONE;
    }

    @Override
    public void write(OutputNode node, NpDataFormat value) {
        node.setValue(value.name());
    }
}
