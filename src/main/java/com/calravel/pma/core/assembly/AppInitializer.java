package com.calravel.pma.core.assembly;

import com.calravel.App;
import com.calravel.configuration.SettingsProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * What the app does once at each start, after the application is set up.
 */
@Singleton
public class AppInitializer {

    private final SettingsProvider settings;

    @Inject
    public AppInitializer(SettingsProvider settings) {
        this.settings = settings;
    }

    /** Counts the start; the rate-app dialog waits for enough of them. */
    public void onStartup(App app) {
        // Each call adds one, so calling it more than once per start brings the dialog early.
        settings.setStartsCount(settings.getStartsCount() + 1);
    }
}
