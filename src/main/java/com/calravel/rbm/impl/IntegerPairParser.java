package com.calravel.rbm.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads a list of "value-position" pairs, such as "12-2, 15-1", into the values in the order of
 * their positions ([15, 12]). Pairs that aren't two integers are skipped.
 */
public class IntegerPairParser {

    /**
     * pairs must not be null.
     */
    public static List<Integer> parse(String pairs) {
        TreeMap<Integer, Integer> byPosition = new TreeMap<>();
        // All whitespace is dropped first, so "12 - 2" counts as "12-2".
        for (String pair : pairs.replaceAll("\\s", "").split(",")) {
            String[] parts = pair.split("-");
            try {
                // A missing part or a non-number throws and the pair is skipped. A repeated
                // position keeps the value read last.
                byPosition.put(Integer.valueOf(parts[1]), Integer.valueOf(parts[0]));
            } catch (RuntimeException e) {
                // not a pair of integers
            }
        }
        return new ArrayList<>(byPosition.values());
    }
}
