package com.calravel.pma.feature.registration.interactor;

import com.calravel.App;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.configuration.SettingsProvider;
import com.calravel.exception.LoginException;
import com.calravel.pma.feature.registration.data.RbmAccountApi;
import com.calravel.pma.feature.registration.entity.FormConfig;
import com.calravel.pma.feature.registration.entity.FormData;
import com.calravel.rbm.Credentials;

import javax.inject.Inject;

public class InteractorImpl implements Interactor {

    @Inject
    public InteractorImpl() {
    }

    @Override
    public Try<FormConfig> checkLogin() {
        // An authorized listener gets success(null), as with no form, and no network call is made.
        if (App.ctx().model().isRbmUserAuthorized()) return Try.success(null);
        // Network and parse failures come back as a failed Try instead of being thrown.
        return Try.of(() -> RbmAccountApi.registrationForm(App.getSettings().getStationId()));
    }

    @Override
    public Try<Void> register(FormData data) {
        return Try.run(() -> {
            Credentials login = RbmAccountApi.register(App.getSettings().getStationId(), data);
            // Nothing is stored unless both parts of the login came back.
            if (login.username == null || login.password == null) {
                throw new LoginException("The server gave no login");
            }
            SettingsProvider settings = App.getSettings();
            settings.setUserLogin(login.username);
            settings.setUserPassword(login.password);
            // An anonymous registration stores a null e-mail, clearing any earlier one.
            settings.setUserEmail(data == null ? null : data.getEmail());
        });
    }

    @Override
    public Try<Void> register() {
        return register(null);
    }
}
