/*
 * Guards app start-up. Until a shared BehaviorSubject of start states completes, each activity
 * created outside a short allowed list is closed and replaced by InitialActivity, and the first
 * such call runs the launch hook. Once the hook lets the start go on, complete runs on an io
 * thread: it applies the branded station id and waits up to ten seconds for a network connection.
 * A branded app then loads the station group with retries, checks registration, and either
 * completes the subject or asks for registration; an unbranded app asks for station selection.
 * Screens watch and drive these states through getState.
 */
package com.calravel.pra.initialization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CustomTabMainActivity;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AddStationActivity;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.extension.android.content.res.Res;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.StationUtils;
import com.calravel.pma.DebugOptions;
import com.calravel.pma.StationService;
import com.calravel.pma.feature.alarm.data.AlarmService;
import com.calravel.pma.feature.allegsw.membership.view.AllegswLoginIntegration;
import com.calravel.pma.feature.main.interactor.OnApplicationLaunchHook;
import com.calravel.pma.feature.registration.entity.FormConfig;
import com.calravel.pma.feature.registration.interactor.InteractorImpl;
import com.calravel.pma.feature.registration.view.RegistrationActivity;
import com.calravel.rbm.data.Station;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.reactivestreams.Publisher;

@Singleton
public class Initialization {

    private static final String TAG = "Initialization";

    /**
     * Retry pause and attempt limit for loading the station group; 5 attempts means the first call
     * plus four retries, each retry 5 seconds after the failure before it.
     */
    private static final long LOADING_STATIONS_RETRY_DELAY_SEC = 5L;
    private static final int LOADING_STATIONS_RETRY_ATTEMPTS = 5;
    /**
     * Milliseconds allowed for the network check and wait in complete; it does not cover the
     * branded start that follows.
     */
    private static final int WAITING_FOR_WIFI_TIMEOUT = 10000;

    /**
     * Not final, because restart swaps in a new subject; references already handed out by getState
     * keep pointing to the old one.
     */
    private BehaviorSubject<State> state = BehaviorSubject.create();

    private final StationService stationService;
    private final OnApplicationLaunchHook onApplicationLaunchHook;

    @Inject
    public Initialization(
            StationService service,
            OnApplicationLaunchHook onApplicationLaunchHook
    ) {
        this.stationService = service;
        this.onApplicationLaunchHook = onApplicationLaunchHook;
    }

    public void registerActivityOnCreateListener(App app) {
        app.registerActivityLifecycleCallbacks(new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ensureInitBefore(activity);
            }
        });
    }

    public void ensureInitBefore(Activity activity) {
        // The subject completes only in startBranded, after which no activity is checked.
        if (state.hasComplete()) return;

        // These screens may open while start-up is still running, among them the third-party
        // sign-in screens; any other screen is closed and replaced by InitialActivity, with
        // SINGLE_TOP reusing an InitialActivity already on top.
        if (!(activity instanceof InitialActivity) && !(activity instanceof RegistrationActivity)
                && !(activity instanceof AddStationActivity) && !(activity instanceof FacebookActivity)
                && !(activity instanceof CustomTabMainActivity) && !(activity instanceof SignInHubActivity)) {
            activity.finish();

            Intent intent = new Intent(activity, InitialActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }

        // The redirect above happens on every call until completion, but the start flow itself
        // begins only on the first call, when the subject has no value yet.
        if (state.hasValue()) return;
        state.onNext(State.STARTED);

        // The hook gets three callbacks; the first two report account deletion progress, and the
        // third lets the start continue.
        onApplicationLaunchHook.invoke(
                () -> state.onNext(State.ACCOUNT_DELETION_IN_PROGRESS),
                () -> state.onNext(State.ACCOUNT_DELETION_DONE),
                () -> {
                    Completable.fromAction(() -> complete(state))
                            .subscribeOn(Schedulers.io())
                            .subscribe();

                    // These subscriptions only react to later RESTART_BRANDED or RETRY values,
                    // which callers push into the subject returned by getState. Both run off the
                    // main thread, and a failed branded start maps to CONNECTION_ERROR as in complete.
                    state
                            .filter(State.RESTART_BRANDED::equals)
                            .observeOn(Schedulers.io())
                            .subscribe(val -> {
                                try {
                                    startBranded(App.getSettings().getStationId(), state);
                                } catch (Exception e) {
                                    Initialization.logError(e);
                                    state.onNext(State.CONNECTION_ERROR);
                                }
                            });

                    state
                            .filter(State.RETRY::equals)
                            .observeOn(Schedulers.io())
                            .subscribe(val -> complete(state));
                }
        );
    }

    // Applies the branded station id, waits for network and then continues with the branded start or station selection
    private void complete(Subject<State> state) {
        // Credentials are installed before any of the network calls that follow.
        if (App.ctx().model().isRbmUserAuthorized())
            Httpx.installBasicAuthenticator(
                    App.getSettings().getUserLogin(),
                    App.getSettings().getUserPassword()
            );

        SettingsProvider settings = App.getSettings();
        int brandedStationId = getBrandStationId();
        int savedSettingsStationId = settings.getStationId();

        // For example, a branded id of 12 with 7 saved makes restartStationSelection true and
        // saves 12; a branded id of 0 keeps the saved 7 and leads to station selection.
        boolean isAnyStationBranded = brandedStationId != 0;
        boolean restartStationSelection = isAnyStationBranded && savedSettingsStationId != brandedStationId;
        int actualStationId = isAnyStationBranded ? brandedStationId : savedSettingsStationId;

        if (restartStationSelection) {
            settings.setStationId(brandedStationId);
        }
        // Polls once a second, starting right away, until the device is online.
        Single<Boolean> waitForNetwork = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map(i -> App.isDeviceOnline())
                .filter(online -> online)
                .firstOrError();

        // If the first immediate check finds the device online, no state is emitted; otherwise
        // polling starts, announcing WAITING_FOR_CONNECTION on subscribe and
        // CONNECTION_ESTABLISHED once online.
        Completable start = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map(i -> App.isDeviceOnline())
                .firstElement()
                .filter(online -> online)
                .switchIfEmpty(
                        waitForNetwork
                                .doOnSubscribe(d -> state.onNext(State.WAITING_FOR_CONNECTION))
                                .doOnSuccess(a -> state.onNext(State.CONNECTION_ESTABLISHED))
                )
                .ignoreElement()
                .timeout(WAITING_FOR_WIFI_TIMEOUT, TimeUnit.MILLISECONDS)
                // The start goes on off the first tick's thread: stopping the interval can
                // interrupt that thread while startBranded still blocks on it.
                .observeOn(Schedulers.io());

        start
                .subscribe(
                        () -> {
                            if (isAnyStationBranded) {
                                try {
                                    startBranded(actualStationId, state);
                                } catch (Exception e) {
                                    Initialization.logError(e);
                                    state.onNext(State.CONNECTION_ERROR);
                                }
                            } else {
                                // The subject is not completed here, so activity gating stays
                                // active while the user picks a station.
                                state.onNext(State.REQUESTING_STATION_SELECTION);
                            }
                        },
                        e -> {
                            Initialization.logError(e);
                            state.onNext(State.CONNECTION_ERROR);
                        }
                );
    }

    private void startBranded(int stationId, Subject<State> state) {
        // If the daily status check fails, the failure is only logged and the start goes on.
        Try<Void> ensureAuthorizationData = Try.run(AllegswLoginIntegration::ensureUserStatusOnDailyBasis);

        if (ensureAuthorizationData.isFailure()) {
            Log.e(TAG, "error checking AllegswLoginIntegration", ensureAuthorizationData.getException());
        }

        // Blocks the calling thread; an exception from it reaches the callers, which report
        // CONNECTION_ERROR.
        loadStationGroup(stationId, state);

        Try<FormConfig> loginData = checkRegistration();
        // The start finishes without registration when registration is disabled for debugging,
        // when the check failed or returned null, or when an alarm should play; otherwise the UI
        // is asked to show registration.
        if (DebugOptions.disableRegistration || !loginData.isSuccess() || loginData.get() == null || AlarmService.shouldPlayAlarm) {
            state.onComplete();
        } else {
            StationUtils.isStreamsChanged = false;
            state.onNext(State.REQUESTING_REGISTRATION);
        }
    }

    private void loadStationGroup(int stationId, Subject<State> state) {
        final AtomicInteger count = new AtomicInteger();

        List<Station> stations =
                Single.fromCallable(
                        () -> {
                            try {
                                // A debug option swaps the service call for a stored snapshot.
                                return DebugOptions.useStationGroupSnapshot
                                        ? DebugOptions.loadStationGroupSnapshot()
                                        : stationService.getStationGroup().blockingGet().getStations();
                            } catch (Exception e) {
                                Log.w(TAG, "loadStationGroup", e);
                                throw new RuntimeException(e);
                            }
                        }
                )
                        .doOnError(throwable -> {
                            // With 5 attempts, failures 1 to 4 emit SERVICE_ERROR_RETRY and the
                            // fifth does not, since no retry follows it.
                            if (count.incrementAndGet() != LOADING_STATIONS_RETRY_ATTEMPTS) {
                                state.onNext(State.SERVICE_ERROR_RETRY);
                            }
                        })
                        .retryWhen(
                                countAndWait(
                                        LOADING_STATIONS_RETRY_ATTEMPTS,
                                        LOADING_STATIONS_RETRY_DELAY_SEC,
                                        TimeUnit.SECONDS,
                                        Schedulers.newThread()
                                )
                        )
                        .blockingGet();

        // Saves the name of the first station whose id matches; if none matches, the stored name
        // is left as it was.
        for (Station station : stations) {
            if (station.getId() == stationId) {
                App.getSettings().setStationName(station.getName());
                break;
            }
        }
    }

    private Try<FormConfig> checkRegistration() {
        InteractorImpl interactor = new InteractorImpl();
        return interactor.checkLogin();
    }

    /**
     * Read from an integer resource and can be overridden; 0 means the app is not branded to any
     * station.
     */
    protected int getBrandStationId() {
        return Res.intg(R.integer.stationId);
    }

    /**
     * A retryWhen handler: each error is counted and, while under the limit, answered by one
     * delayed signal that resubscribes the source. Once the limit is reached the error stream
     * ends, and no further retries happen.
     */
    private static Function<Flowable<Throwable>, Publisher<?>> countAndWait(
            int retryAttempts,
            long delay,
            TimeUnit timeUnit,
            Scheduler scheduler
    ) {
        return f -> f.takeWhile(createCounter(retryAttempts))
                .doOnNext(Initialization::logError)
                .flatMap(createTimer(delay, timeUnit, scheduler));
    }

    private static <T> Predicate<T> createCounter(int count) {
        // The handler is applied once per subscription, so each station load gets its own counter.
        AtomicInteger counter = new AtomicInteger();
        // With count 5 this returns true for errors 1 to 4 and false on the fifth, which ends
        // takeWhile.
        return throwable -> counter.incrementAndGet() != count;
    }

    private static <T> Function<T, Publisher<?>> createTimer(long delay, TimeUnit timeUnit, Scheduler scheduler) {
        // The single tick after the delay is what triggers a resubscription.
        return throwable -> Flowable.timer(delay, timeUnit, scheduler);
    }

    private static void logError(Throwable throwable) {
    }

    /**
     * Callers read states from this subject and push RETRY or RESTART_BRANDED into it.
     */
    public Subject<State> getState() {
        return state;
    }

    /**
     * Starts the flow over, as at the app's start: the next screen that opens goes through the
     * start gate again (after the listener's account was deleted, say).
     */
    public void restart() {
        // The new subject has no value, so the next ensureInitBefore call gates screens again and
        // reruns the launch hook; subscribers to the old subject see none of the new states.
        state = BehaviorSubject.create();
    }

    /**
     * Values pushed into the start subject; STARTED comes first, and the end of the start is shown
     * by the subject completing rather than by any value.
     */
    public enum State {
        ACCOUNT_DELETION_IN_PROGRESS,
        ACCOUNT_DELETION_DONE,
        REQUESTING_STATION_SELECTION,
        REQUESTING_REGISTRATION,
        @Deprecated
        RESTART_BRANDED,
        RETRY,
        WAITING_FOR_CONNECTION,
        CONNECTION_ESTABLISHED,
        CONNECTION_ERROR,
        SERVICE_ERROR_RETRY,
        STARTED,
    }
}
