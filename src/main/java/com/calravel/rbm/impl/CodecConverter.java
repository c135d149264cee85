package com.calravel.rbm.impl;

import com.google.common.base.Enums;
import com.calravel.rbm.data.Codec;

import java.util.Locale;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads a codec by its name in any letter case; an unknown one reads as null.
 */
public class CodecConverter implements Converter<Codec> {

    @Override
    public Codec read(InputNode node) throws Exception {
        String value = node.getValue();
        // Upper-cased with the root locale so matching does not depend on the device language.
        // Unmatched text gives null, not an exception.
        return value == null ? null : Enums.getIfPresent(Codec.class, value.trim().toUpperCase(Locale.ROOT)).orNull();
    }

    @Override
    public void write(OutputNode node, Codec value) {
        node.setValue(value.name());
    }
}
