/*
 * A read-only Map view in which every entry has the same name as its key and one value from a
 * list. This lets a single name carry several values, for example a repeated request parameter.
 */
package com.calravel.pra.common.retrofit;

import androidx.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ParamSet<T> extends AbstractMap<String, T> {

    private final Set<Map.Entry<String, T>> mEntrySet;

    public ParamSet(final String name, final Iterable<T> vals) {
        mEntrySet = Stream.of(vals)
                .map(v -> (Map.Entry<String, T>) new AbstractMap.SimpleImmutableEntry<>(name, v))
                .collect(Collectors.toSet());
    }

    @NonNull
    public static <T> ParamSet<T> empty() {
        // Has no entries, so the name is never seen.
        return new ParamSet<>("", Collections.<T>emptyList());
    }

    @NonNull
    public Set<Map.Entry<String, T>> entrySet() {
        return mEntrySet;
    }
}
