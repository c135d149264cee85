package com.calravel.pma.feature.main.interactor;

import android.util.Log;

import com.calravel.App;
import com.calravel.configuration.SettingsProvider;
import com.calravel.pma.feature.registration.data.RbmAccountApi;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import javax.inject.Inject;

/**
 * Runs before the start flow: when the listener asked for the account to be deleted, waits for
 * the station API to finish deleting it and forgets the login, then lets the start go on.
 */
public class OnApplicationLaunchHook {

    private static final String TAG = "OnApplicationLaunchHook";
    private static final long POLL_MILLIS = 2000L;

    @Inject
    public OnApplicationLaunchHook() {
    }

    public void invoke(Runnable deletionInProgress, Runnable deletionDone, Runnable proceed) {
        // With no login there is nothing to check, so the start goes on at once, on the caller's
        // thread.
        if (!App.ctx().model().isRbmUserAuthorized()) {
            proceed.run();
            return;
        }
        SettingsProvider settings = App.getSettings();
        // The check runs on the io scheduler, so all three callbacks run on that thread, not the
        // caller's.
        Completable.fromAction(() -> {
            try {
                String status = RbmAccountApi.accountStatus(settings.getUserLogin(), settings.getUserPassword());
                // Either status means the account is going; the login is forgotten once it has
                // gone.
                if ("deleting".equals(status) || "deleted".equals(status)) {
                    deletionInProgress.run();
                    // Polls every two seconds while the server still reports deleting; there is no
                    // limit on tries.
                    while ("deleting".equals(status)) {
                        Thread.sleep(POLL_MILLIS);
                        status = RbmAccountApi.accountStatus(settings.getUserLogin(), settings.getUserPassword());
                    }
                    settings.setUserLogin(null);
                    settings.setUserPassword(null);
                    deletionDone.run();
                }
            } catch (Exception e) {
                // The account is checked again at the next start; this one goes on.
                Log.w(TAG, "account status", e);
            }
            // Runs after a check that finds no deletion, after a deletion completes, or after a
            // caught error, so the start always goes on.
            proceed.run();
        }).subscribeOn(Schedulers.io()).subscribe();
    }
}
