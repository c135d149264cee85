package com.calravel.model;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.entity.StationGroup;
import com.calravel.pma.StationService;
import com.calravel.pma.feature.main.enitity.SegmentFeed;
import com.calravel.pma.feature.main.interactor.SegmentFeedReader;
import com.calravel.pma.feature.player.Player;
import com.calravel.pma.feature.registration.entity.RegistrationModel;
import com.calravel.pma.feature.triton.data.TritonImpl;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The listener's state that screens share: the login to the station API, the primary (brand)
 * station and the station selected for live listening.
 */
@Singleton
public class Model {

    private final SettingsProvider settings;
    private final StationService stationService;
    private final RegistrationModel registration;
    private final TritonImpl triton;
    /**
     * Made here rather than injected, so everyone using the singleton Model shares one flag.
     */
    private final ChildSecurity childSecurity = new ChildSecurity();

    @Inject
    public Model(SettingsProvider settings, StationService stationService, RegistrationModel registration,
                 TritonImpl triton) {
        this.settings = settings;
        this.stationService = stationService;
        this.registration = registration;
        this.triton = triton;
    }

    /** True when a login to the station API is stored. */
    public boolean isRbmUserAuthorized() {
        return settings.getCredentialsProvider().isValidCredentials();
    }

    public RegistrationModel getRegistration() {
        return registration;
    }

    /** The station chosen in the settings, once its group is loaded. */
    @Nullable
    public Station getPrimaryStation() {
        // Null until the station group has loaded.
        StationGroup group = stationService.getLoadedStationGroup();
        // Also null when the id in the settings isn't in the loaded group.
        return group == null ? null : group.findById(settings.getStationId());
    }

    /** The station the player is on, or else the primary station. */
    @Nullable
    public Station getLiveSelectedStation() {
        // The audio service may not exist yet; then the primary station is used.
        Player player = App.getAudioService();
        Station playing = player == null ? null : player.getStation();
        // A player with no station falls back to the primary station as well, and that may itself
        // be null.
        return playing != null ? playing : getPrimaryStation();
    }

    /** The items of one of the station's layouts, read now (it blocks): see SegmentFeedReader. */
    public SegmentFeed loadSegments(Station station, StationLayout layout) {
        // Call this off the main thread, since the feed is read before it returns.
        return SegmentFeedReader.load(station, layout);
    }

    public TritonImpl getTriton() {
        return triton;
    }

    public ChildSecurity getChildSecurity() {
        return childSecurity;
    }
}
