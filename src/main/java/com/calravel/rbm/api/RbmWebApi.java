/*
 * Declares the station web API as a Retrofit interface whose calls return RxJava 3 Singles, with
 * responses decoded by DataConverterFactory. Both create methods go through Builder. The Context
 * one derives a client from the shared Httpx client, adding a 100 MB disk cache in "rbm-api" under
 * the app cache directory and a RequestInterceptor fed by the credentials supplier; the other uses
 * the given client unchanged. Builder falls back to the shared client and to RbmApi.config.baseUrl
 * for whichever is not set.
 */
package com.calravel.rbm.api;

import android.content.Context;

import com.google.common.base.Supplier;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.data.Codec;
import com.calravel.rbm.data.Station;

import io.reactivex.rxjava3.core.Single;

import java.io.File;
import java.util.List;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RbmWebApi {

    String TAG = "RbmWebApi";
    String NONE = "none";

    String X_INTERNAL_ARRAY_REARRANGEMENT = "X-Internal-Array-Rearrangement";
    String X_INTERNAL_AUTHORIZATION = "X-Internal-Authorization";

    static RbmWebApi create(Context cx, Supplier<Credentials> credentialsProvider) {
        File cacheDir = new File(cx.getCacheDir(), "rbm-api");
        Cache cache = new Cache(cacheDir, LangUtils.units.MB(100));
        OkHttpClient baseClient = Httpx.getClient();
        OkHttpClient client = baseClient.newBuilder().cache(cache).addInterceptor(new RequestInterceptor(credentialsProvider)).build();
        return new Builder().httpClient(client).build();
    }

    static RbmWebApi create(OkHttpClient client) {
        return new Builder().httpClient(client).build();
    }

    /**
     * Wrapped in Response, so the caller sees the HTTP status and headers and a non-2xx reply
     * still emits. The codecs array goes out as accepts_media_types, and the header names that
     * parameter together with join.
     */
    @GET("/v2/stations/{id}.xml")
    @Headers(value = { X_INTERNAL_ARRAY_REARRANGEMENT + ": accepts_media_types, join" })
    Single<Response<Station>> getStation(@Path("id") int id, @Query("accepts_media_types") Codec[] codecs);

    /**
     * The body type is emitted directly, so a non-2xx reply makes the Single fail with Retrofit's
     * HttpException; the same holds for getStationGroup.
     */
    @GET("/v2/stations/{id}/progseg.xml")
    Single<OnDemandOverview> getOnDemandOverview(@Path("id") int id);

    @GET("/v2/station_group.xml")
    @Headers(value = { X_INTERNAL_ARRAY_REARRANGEMENT + ": accepts_media_types, join" })
    Single<List<Station>> getStationGroup(@Query("station_id") int id, @Query("accepts_media_types") Codec[] codecs);



    class Builder {

        private OkHttpClient httpClient;
        private HttpUrl baseUrl;

        RbmWebApi build() {
            OkHttpClient client = httpClient == null ? Httpx.getClient() : httpClient;
            // HttpUrl.parse returns null for a malformed string, which Retrofit's baseUrl rejects
            // with an exception, so the configured URL must be valid.
            HttpUrl url = baseUrl == null ? HttpUrl.parse(RbmApi.config.baseUrl) : baseUrl;
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(new DataConverterFactory())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(client)
                    .build();
            return retrofit.create(RbmWebApi.class);
        }

        Builder baseUrl(HttpUrl baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        Builder httpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }
    }
}
