package com.calravel.pma.feature.allegsw.membership.view;

import android.content.SharedPreferences;

import com.calravel.App;
import com.calravel.configuration.SettingsProvider;
import com.calravel.pma.feature.registration.data.RbmAccountApi;
import com.calravel.rbm.AuthenticationException;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the listener's login to the station API valid: once a day it asks the server for the
 * account, and forgets a login that the server no longer takes.
 */
public final class AllegswLoginIntegration {

    private static final String PREFS = "allegsw.membership";
    private static final String KEY_LAST_CHECK = "lastCheck";

    private AllegswLoginIntegration() {
    }

    public static void ensureUserStatusOnDailyBasis() throws Exception {
        SharedPreferences prefs = App.ctx().getSharedPreferences(PREFS, 0);
        long now = System.currentTimeMillis();
        // Runs only for a logged-in listener, at most once per 24 hours since the last check. A
        // missing stamp reads as 0, so the first call always checks.
        if (!App.ctx().model().isRbmUserAuthorized()
                || now - prefs.getLong(KEY_LAST_CHECK, 0) < TimeUnit.DAYS.toMillis(1)) return;

        SettingsProvider settings = App.getSettings();
        try {
            RbmAccountApi.accountStatus(settings.getUserLogin(), settings.getUserPassword());
        } catch (AuthenticationException e) {
            settings.setUserLogin(null);
            settings.setUserPassword(null);
        }
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply();
    }
}
