/*
 * Client for a remote media catalogue API, used for raw paginated requests, season listing and
 * asset lookups. The constructor builds one authenticated OkHttp client, a Gson instance that can
 * create EnumMap and read ZonedDateTime, and a Retrofit Api on top of both. doRawRequest reuses
 * the same client and Gson for absolute follow-up URLs, and getAllSeasons walks pagination through
 * it. getAssetsFor derives an id key from the first item of a payload before calling the Api,
 * while the static helpers read resource values to decide whether the client is usable and which
 * availability tier to request.
 */
package com.calravel.pma.feature.pbs.mm.data.net;

import androidx.annotation.NonNull;

import com.annimon.stream.Stream;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pma.feature.pbs.mm.data.net.dto.Availability;
import com.calravel.pma.feature.pbs.mm.data.net.dto.Response;
import com.calravel.pma.feature.pbs.mm.data.net.dto.Responses;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.threeten.bp.ZonedDateTime;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PbsMediaManager implements Api.Aux {
    private static final String TAG = "PbsMediaManager";

    private static final String PBS_MEDIA_MANAGER_API_URL = "https://media.services.pbs.org/api/v1/";

    @NonNull private final OkHttpClient mHttp;
    @NonNull private final Gson mGson;
    @NonNull private final Api mApi;

    public PbsMediaManager() {
        // Key and secret come from string resources; the basic authenticator sends them when a
        // server answers with an authentication challenge.
        String key = Ctx.resString(R.string.pbs__mm_key);
        String secret = Ctx.resString(R.string.pbs__mm_secret);

        mHttp = Httpx.getClient()
                .newBuilder()
                .authenticator(new Httpx.BasicAuthenticator(key, secret))
                .build();

        mGson = new GsonBuilder()
                .registerTypeAdapter(EnumMap.class, (InstanceCreator<EnumMap>) type -> {
                    Type[] typeParameters = ((ParameterizedType) type).getActualTypeArguments();
                    return new EnumMap<>((Class) typeParameters[0]);
                })
                .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeTypeAdapter())
                .create();

        // Calls made through the Api are subscribed on the io scheduler by default and share the
        // authenticated client and custom Gson.
        mApi = new Retrofit.Builder()
                .baseUrl(PBS_MEDIA_MANAGER_API_URL)
                .client(mHttp)
                .addCallAdapterFactory(
                        RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io())
                )
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build()
                .create(Api.class);
    }

    /**
     * All three values must be non-empty; the URL is a constant, so the result depends on the two
     * resource strings.
     */
    public static boolean isConfigured() {
        String key = Ctx.resString(R.string.pbs__mm_key);
        String secret = Ctx.resString(R.string.pbs__mm_secret);

        return LangUtils.isNotEmpty(PBS_MEDIA_MANAGER_API_URL)
                && LangUtils.isNotEmpty(key)
                && LangUtils.isNotEmpty(secret);
    }

    public static boolean isPassportEnabled() {
        return Ctx.resBool(R.bool.pbs__passport);
    }

    /**
     * When Passport is enabled, station-member assets are requested; otherwise only public ones
     * are.
     */
    public static Availability availabilityFilter() {
        return isPassportEnabled() ? Availability.STATION_MEMBERS : Availability.PUBLIC;
    }

    @Override
    public <T> Single<T> doRawRequest(String url, Class<T> clazz) {
        // The call runs synchronously inside the callable, through the Firebase Performance
        // wrapper so it is timed, and the body is parsed into clazz with the shared Gson, so the
        // ZonedDateTime and EnumMap rules apply here too.
        return Single.fromCallable(() -> {
            String json = FirebasePerfOkHttpClient.execute(
                    mHttp.newCall(new Request.Builder().url(url).build())
            ).body().string();
            return mGson.fromJson(json, clazz);
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Maybe<Responses.Assets> getAssetsFor(@NonNull Response<? extends Response.Array<?>> payload) {
        // Only the first item's type picks the id key, and the ids of every item go into that one
        // set, so a payload is expected to hold a single type; an empty payload gives Maybe.empty
        // without a request. The key lookup runs when this method is called, so an unsupported
        // type throws here rather than through the Maybe.
        return Stream.of(payload.data).findFirst().map(PbsMediaManager::assetIdNameForResource)
                .map(key -> key.buildSet(idsOf(payload)))
                .map(ids -> api().getAssets(
                        null,
                        ids,
                        availabilityFilter(),
                        Api.AssetSort.premiered_on.desc(),
                        null,
                        Api.AssetType.full_length
                )
                .toMaybe())
                .orElseGet(Maybe::empty);
    }

    @Override
    public Single<Responses.Seasons> getAllSeasons(@NonNull String showId) {
        // requestSeasons blocks while paging, so it is wrapped in fromCallable on the io scheduler
        // to keep the blocking calls off the caller's thread.
        return Single.fromCallable(() -> requestSeasons(showId)).subscribeOn(Schedulers.io());
    }

    /**
     * Example: a first page with next link A, page A with link B and page B with none lead to two
     * raw requests; the data of A and B are appended to the first page's list, which is returned.
     */
    private Responses.Seasons requestSeasons(String showId) {
        Responses.Seasons seasons = api().getSeasons(showId).blockingGet();
        Responses.Seasons result;
        // Follow pagination links, accumulating every page into the first response
        for (String next = seasons.next(); next != null; next = result.next()) {
            result = doRawRequest(
                    next,
                    Responses.Seasons.class
            ).blockingGet();

            seasons.data.addAll(result.data);
        }
        return seasons;
    }

    /**
     * Only specials and episodes have an asset id key; any other type throws.
     */
    private static Api.AssetIdName assetIdNameForResource(Response.Value<?> value) {
        final Api.DataType type = value.type;
        switch (type) {
            case special:
                return Api.AssetIdName.SPECIAL_ID;

            case episode:
                return Api.AssetIdName.EPISODE_ID;

            default:
                throw new IllegalArgumentException("Value's type is incompatible (found:" + type + ")");
        }
    }

    public static List<String> idsOf(@NonNull Response<? extends Response.Array<?>> array) {
        List<String> ids = new ArrayList<>(array.data.size());
        for (Response.Value<?> value : array.data) {
            ids.add(value.id);
        }
        return ids;
    }

    @NonNull
    public Api api() {
        return mApi;
    }

    @NonNull
    public Api.Aux aux() {
        // Returns this same instance as its Api.Aux view, so raw requests and asset helpers share
        // one client and Gson.
        return this;
    }

    /**
     * Maps ZonedDateTime to and from a JSON string: serialize writes the toString output, which
     * ZonedDateTime.parse in deserialize reads back, so values survive a round trip.
     */
    static class ZonedDateTimeTypeAdapter
            implements JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime> {
        @Override
        public ZonedDateTime deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context
        ) throws JsonParseException {
            // Text that parse cannot read raises a DateTimeParseException, which propagates as is
            // rather than as a JsonParseException.
            return ZonedDateTime.parse(json.getAsString());
        }

        @Override
        public JsonElement serialize(ZonedDateTime src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }
}
