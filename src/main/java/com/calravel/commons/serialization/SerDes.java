package com.calravel.commons.serialization;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * Reads objects from serialized text.
 */
public interface SerDes {

    /** Parses {@code data} into a {@code type}; an unreadable text throws IllegalArgumentException. */
    <T> T deserialize(String data, Class<T> type);

    /** XML through simple-xml's annotations, {@code @Convert} included. */
    Supplier<SerDes> XML = Suppliers.memoize(() -> {
        // Built on the first get, since XML is memoized, and then shared by every caller.
        Persister persister = new Persister(new AnnotationStrategy());
        return new SerDes() {
            @Override
            public <T> T deserialize(String data, Class<T> type) {
                try {
                    return persister.read(type, data);
                } catch (Exception e) {
                    // Every failure of the read, checked or unchecked, becomes
                    // IllegalArgumentException with the cause kept.
                    throw new IllegalArgumentException("can't read " + type.getSimpleName() + ": " + e.getMessage(), e);
                }
            }
        };
    });
}
