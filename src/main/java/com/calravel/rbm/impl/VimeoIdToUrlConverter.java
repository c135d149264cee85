/*
 * Expands a bare video id from XML into a player address by putting URL_PREFIX in front of it.
 * Writing keeps only what follows the last slash. For example, " 123 " reads as URL_PREFIX + "123"
 * and writes back as "123".
 */
package com.calravel.rbm.impl;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Turns a Vimeo video id into the address of that video.
 */
public class VimeoIdToUrlConverter implements Converter<String> {

    static final String URL_PREFIX = "https://player.vimeo.com/video/";

    @Override
    public String read(InputNode node) throws Exception {
        String value = node.getValue();
        return value == null ? null : URL_PREFIX + value.trim();
    }

    @Override
    public void write(OutputNode node, String value) {
        node.setValue(value.substring(value.lastIndexOf('/') + 1));
    }
}
