package com.calravel.rbm.impl;

import com.google.common.base.Enums;
import com.calravel.rbm.data.Program;

import java.util.Locale;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads a segment grouping style by its name in any letter case; an unknown one reads as null, which Program takes as SEPARATE.
 */
public class ProgramGroupingStyleConverter implements Converter<Program.ProgramGroupingStyle> {

    @Override
    public Program.ProgramGroupingStyle read(InputNode node) throws Exception {
        String value = node.getValue();
        // Upper-cased with Locale.ROOT so matching does not depend on the device language.
        // Unmatched text reads as null.
        return value == null ? null : Enums.getIfPresent(Program.ProgramGroupingStyle.class, value.trim().toUpperCase(Locale.ROOT)).orNull();
    }

    @Override
    public void write(OutputNode node, Program.ProgramGroupingStyle value) {
        node.setValue(value.name());
    }
}
