/*
 * Parses a station group body into its list of stations through a wrapper type. The static method
 * gives the same parsing for XML already held as a string.
 */
package com.calravel.rbm.api;

import com.calravel.commons.serialization.SerDes;
import com.calravel.rbm.data.Station;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import retrofit2.Converter;

/**
 * Reads a station group: a {@code stations} root holding {@code station} elements.
 */
public class StationGroupResponseConverter implements Converter<ResponseBody, List<Station>> {

    /**
     * Non-strict mapping lets other children and attributes pass unread. Inline means station
     * elements sit directly under the root, with no list element around them.
     */
    @Root(name = "stations", strict = false)
    static class StationGroup {
        @ElementList(inline = true, entry = "station", type = Station.class, required = false)
        List<Station> stations = new ArrayList<>();
    }

    public static List<Station> deserializeXml(String xml) {
        return SerDes.XML.get().deserialize(xml, StationGroup.class).stations;
    }

    @Override
    public List<Station> convert(ResponseBody body) throws IOException {
        // body.string() reads the whole body into memory at once.
        return deserializeXml(body.string());
    }
}
