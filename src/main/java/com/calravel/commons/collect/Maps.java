package com.calravel.commons.collect;

import com.calravel.commons.func.Function;

import java.util.HashMap;
import java.util.Map;

public class Maps {

    /**
     * A HashMap whose get() creates, stores and returns gen(key) for a key it doesn't hold, so it
     * never returns null.
     */
    public static <K, V> Map<K, V> hashMapGen(Function<? super K, ? extends V> gen) {
        return new HashMap<K, V>() {
            @Override
            @SuppressWarnings("unchecked")
            public V get(Object key) {
                // A stored null counts as absent and is generated again.
                V value = super.get(key);
                if (value == null) {
                    value = gen.apply((K) key);
                    // containsKey stays false for a key until get has been called with it.
                    put((K) key, value);
                }
                return value;
            }
        };
    }
}
