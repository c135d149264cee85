/*
 * Maps overlay types to and from the names set by the @SerializedName annotation on each enum
 * constant, found by reflection. Reading scans the constants in declaration order and returns the
 * first whose name equals the trimmed text. Writing emits that same name.
 */
package com.calravel.rbm.impl;

import com.calravel.commons.serialization.SerializedName;
import com.calravel.rbm.data.ElementOverlay;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads an overlay type by the @SerializedName of its constant; an unknown one reads as UNKNOWN.
 */
public class ElementOverlayTypeConverter implements Converter<ElementOverlay.Type> {

    @Override
    public ElementOverlay.Type read(InputNode node) throws Exception {
        String value = node.getValue();
        for (ElementOverlay.Type type : ElementOverlay.Type.values()) {
            if (value != null && value.trim().equals(nameOf(type))) {
                return type;
            }
        }
        return ElementOverlay.Type.UNKNOWN;
    }

    @Override
    public void write(OutputNode node, ElementOverlay.Type value) throws Exception {
        node.setValue(nameOf(value));
    }

    private static String nameOf(ElementOverlay.Type type) throws NoSuchFieldException {
        // getField(type.name()) reaches the enum constant's public static field, where the
        // annotation sits. A constant without the annotation yields null, so no text can read as
        // it.
        SerializedName name = ElementOverlay.Type.class.getField(type.name()).getAnnotation(SerializedName.class);
        return name == null ? null : name.value();
    }
}
