package com.calravel.pma;

import android.content.Context;

import androidx.annotation.Nullable;

import com.annimon.stream.OptionalInt;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.extension.android.content.res.Res;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.entity.StationGroup;
import com.calravel.rbm.api.OnDemandOverview;
import com.calravel.rbm.api.RbmWebApi;
import com.calravel.rbm.data.Codec;
import com.calravel.rbm.data.Station;

import dagger.hilt.android.qualifiers.ApplicationContext;

import io.reactivex.rxjava3.core.Single;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads the brand station's group from the station API and keeps the last one loaded.
 */
@Singleton
public class StationService {

    /** The stream types the players play. */
    private static final Codec[] CODECS = {Codec.MP3, Codec.AAC, Codec.HLS};

    private final Context context;
    private final SettingsProvider settings;
    private RbmWebApi api;
    /**
     * Volatile, so a group stored on the thread that loaded it is seen by readers on other
     * threads.
     */
    private volatile StationGroup loadedStationGroup;

    @Inject
    public StationService(@ApplicationContext Context context, SettingsProvider settings) {
        this.context = context;
        this.settings = settings;
    }

    /** The brand station's id (R.integer.stationId), or else the station chosen in the settings. */
    public static OptionalInt getStationGroupId() {
        int id = Res.intg(R.integer.stationId);
        // Zero means unset, so a build without its own station uses the chosen one. When both are
        // 0 the result is empty.
        if (id == 0) id = App.getSettings().getStationId();
        return id == 0 ? OptionalInt.empty() : OptionalInt.of(id);
    }

    /** A station can be played when it has a stream. */
    public static boolean isStationPlayable(Station station) {
        return station.getDefaultStream() != null;
    }

    public Single<StationGroup> getStationGroup() {
        // Deferred, so the id and the API are read at subscription. A missing id fails the Single
        // instead of throwing to the caller. Only a successful load replaces the kept group; an
        // error leaves the last one.
        return Single.defer(() -> api().getStationGroup(getStationGroupId().orElseThrow(), CODECS))
                .map(StationGroup::new)
                .doOnSuccess(group -> loadedStationGroup = group);
    }

    /** The station's on-demand programs with their segments. */
    public Single<OnDemandOverview> getOnDemandOverview(int stationId) {
        return Single.defer(() -> api().getOnDemandOverview(stationId));
    }

    @Nullable
    public StationGroup getLoadedStationGroup() {
        return loadedStationGroup;
    }

    // Made on first use, so that the API's address set by the app (and by tests) is the one used.
    private synchronized RbmWebApi api() {
        // Synchronized so two first callers build only one API.
        if (api == null) api = RbmWebApi.create(context, settings.getCredentialsProvider());
        return api;
    }
}
