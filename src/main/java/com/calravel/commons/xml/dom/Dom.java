package com.calravel.commons.xml.dom;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.calravel.commons.lang.LangUtils.error;

/**
 * DOM helpers.
 */
public class Dom {

    /** Parses an XML text into a DOM document; throws IllegalStateException when it isn't XML. */
    public static Document parseDoc(String xml) {
        try {
            // A new factory and builder on each call, so calls share no parser state.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Every failure, I/O and parse alike, goes through error with its cause.
            throw error("Can't parse XML", e);
        }
    }
}
