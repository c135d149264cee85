/*
 * Turns an XML order value into an integer position for the brand station id read from the config
 * supplier. A value without a dash is taken as the position itself. A comma-separated list of
 * station-position pairs is searched for the current station instead. A missing value, no matching
 * pair, or a pair that fails to parse yields a fallback from an increasing counter starting at
 * 100.
 */
package com.calravel.rbm.impl;

import com.calravel.rbm.RbmApi;

import java.util.regex.Pattern;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class StationOrderConverter implements Converter<Integer> {

    private static final int STARTING_POSITION = 100;
    private static final Pattern REGEX_STUFF_TO_REMOVE = Pattern.compile("\\s");

    /**
     * Counter is per converter instance, so two unmatched entries get 100 then 101.
     */
    private int position = STARTING_POSITION;

    @Override
    public Integer read(InputNode node) {
        String value;
        try {
            value = node.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }
        if (value != null) {
            if (!value.contains("-")) {
                return Integer.valueOf(value);
            } else {
                // For example, "1-5, 3-7" becomes "1-5,3-7", and station 3 then yields 7.
                value = REGEX_STUFF_TO_REMOVE.matcher(value).replaceAll("");
                int stationId = RbmApi.config.brandStationIdSupplier.getAsInt();
                for (String val : value.split(",")) {
                    try {
                        String vals[] = val.split("-");
                        if (Integer.valueOf(vals[0]) == stationId) {
                            return Integer.valueOf(vals[1]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return getArtificialPosition();
                    }
                }
            }
        }
        // Not present? Make sure it will go bottom and not block all the other entries.
        return getArtificialPosition();
    }

    @Override
    public void write(OutputNode node, Integer integer) {
        node.setValue(integer.toString());
    }

    private int getArtificialPosition() {
        return position++;
    }

}
