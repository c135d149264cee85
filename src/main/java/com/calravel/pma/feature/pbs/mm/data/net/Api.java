package com.calravel.pma.feature.pbs.mm.data.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calravel.pma.feature.pbs.mm.data.net.dto.Availability;
import com.calravel.pma.feature.pbs.mm.data.net.dto.Response;
import com.calravel.pma.feature.pbs.mm.data.net.dto.Responses;
import com.calravel.pra.common.retrofit.ParamSet;

import java.util.List;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The PBS Media Manager API (v1): a show, its seasons, a season's episodes, the show's specials, and
 * the assets (videos) of shows, episodes and specials. Lists come a page at a time; a response's
 * next() is the next page's address.
 */
public interface Api {

    /**
     * Each id is one path segment, so it must not contain "/".
     */
    @GET("shows/{id}/")
    Single<Responses.Show> getShow(@Path("id") String showId);

    @GET("shows/{id}/seasons/")
    Single<Responses.Seasons> getSeasons(@Path("id") String showId);

    @GET("seasons/{id}/episodes/")
    Single<Responses.Episodes> getEpisodes(@Path("id") String seasonId);

    @GET("shows/{id}/specials/")
    Single<Responses.Specials> getSpecials(@Path("id") String showId);

    /** Assets of the show (showId) or of the episodes or specials in ids, of the type, a page at a time. */
    @GET("assets/")
    Single<Responses.Assets> getAssets(@Nullable @Query("show-id") String showId,
                                       @QueryMap ParamSet<String> ids,
                                       @Query("availability") Availability availability,
                                       @Query("sort") String sort,
                                       @Nullable @Query("page") Integer page,
                                       @Query("type") AssetType type);

    /**
     * Extra calls that are not fixed request templates: a raw address such as a page's next(), and
     * composed lookups.
     */
    interface Aux {
        <T> Single<T> doRawRequest(String url, Class<T> clazz);

        /**
         * Empty when the payload has no assets to look up.
         */
        Maybe<Responses.Assets> getAssetsFor(@NonNull Response<? extends Response.Array<?>> payload);

        Single<Responses.Seasons> getAllSeasons(@NonNull String showId);
    }

    enum AssetSort {
        /**
         * The name is sent as the sort field itself, so it must match the API's field name.
         */
        premiered_on;

        /** The sort parameter for this field, newest first. */
        public String desc() {
            // For example, premiered_on gives "-premiered_on".
            return "-" + name();
        }
    }

    enum AssetType {
        /**
         * Names are sent as query values as they stand, so they stay in the API's lower-case
         * spelling.
         */
        full_length, clip, preview
    }

    enum DataType {
        /**
         * Gson reads these by name from each object's "type" field. A value not listed here reads
         * as null.
         */
        show, season, episode, special, asset
    }

    enum AssetIdName {
        EPISODE_ID("episode-id"), SPECIAL_ID("special-id");

        private final String param;

        AssetIdName(String param) {
            this.param = param;
        }

        /** The query of one parameter per id. */
        public ParamSet<String> buildSet(List<String> ids) {
            // For example, EPISODE_ID with ["a", "b"] gives episode-id=a and episode-id=b.
            return new ParamSet<>(param, ids);
        }
    }
}
