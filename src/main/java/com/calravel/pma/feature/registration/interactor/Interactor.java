package com.calravel.pma.feature.registration.interactor;

import com.calravel.commons.func.trycatch.Try;
import com.calravel.pma.feature.registration.entity.FormConfig;
import com.calravel.pma.feature.registration.entity.FormData;

/**
 * Registration of the listener with the station API. The calls block: the view model runs them
 * through AsyncTaskWrapper.
 */
public interface Interactor {

    /** The form to fill in, or null when the station asks for none or the listener has a login. */
    Try<FormConfig> checkLogin();

    /** Registers the listener with the form's data and keeps the login the server gives. */
    Try<Void> register(FormData data);

    /** Goes on without the form: registers an anonymous listener. */
    Try<Void> register();
}
