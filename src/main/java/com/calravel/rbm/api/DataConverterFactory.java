package com.calravel.rbm.api;

import com.calravel.commons.serialization.SerDes;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.data.Codec;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads the station API's XML bodies with simple-xml and writes Codec query values by name.
 * A body that can't be read goes to the configured crash reporter before the call fails.
 */
public class DataConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Every List result is read as a station group, whatever its element type.
        Converter<ResponseBody, ?> converter = getRawType(type) == List.class // a station group
                ? new StationGroupResponseConverter()
                : body -> SerDes.XML.get().deserialize(body.string(), getRawType(type));
        return body -> {
            try {
                return converter.convert(body);
            } catch (RuntimeException e) {
                if (RbmApi.config.crashReporter != null) {
                    RbmApi.config.crashReporter.accept(e);
                }
                // Rethrown as IOException so Retrofit fails the call rather than the app.
                throw new IOException(e);
            }
        };
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Codec values go in the query by enum name, e.g. HLS. Null leaves other types to
        // Retrofit's default conversion.
        return type == Codec.class ? (Converter<Codec, String>) Codec::name : null;
    }
}
