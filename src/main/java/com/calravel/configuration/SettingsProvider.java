package com.calravel.configuration;

import com.google.common.base.Supplier;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.Credentials;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's settings, kept in the "settings" preferences: the chosen station, the listener's login
 * to the station API and the e-mail it was registered with, the rate-dialog and start counters, the
 * tutorial state, the notification topics subscribed to and the on-demand page's sort method.
 */
@Singleton
public class SettingsProvider extends SimplePreferences {

    /**
     * Reads 0 until a station id is stored.
     */
    private final Pref<Integer> stationId = pref("stationId", Integer.class, 0);
    private final Pref<String> stationName = pref("stationName", String.class, null);
    private final Pref<String> userLogin = pref("userLogin", String.class, null);
    private final Pref<String> userPassword = pref("userPassword", String.class, null);
    private final Pref<String> userEmail = pref("userEmail", String.class, null);
    /**
     * Empty, not null, before any version is stored.
     */
    private final Pref<String> appVersion = pref("appVersion", String.class, "");
    private final Pref<Integer> rateDialogCounter = pref("rateDialogCounter", Integer.class, 0);
    private final Pref<Long> rateDialogLastShowTime = pref("rateDialogLastShowTime", Long.class, 0L);
    private final Pref<Integer> startsCount = pref("startsCount", Integer.class, 0);
    /**
     * True until false is stored through setFirstStart.
     */
    private final Pref<Boolean> firstStart = pref("firstStart", Boolean.class, true);
    /**
     * Null until a version is stored.
     */
    public final Pref<String> tutorialShownForAppVersion = pref("tutorialShownForAppVersion", String.class, null);
    /** The on-demand page's sort method, by its position in OnDemandFragmentModel.SortMethod. */
    public final Pref<Integer> onDemandSortMethod = pref("onDemandSortMethod", Integer.class, 0);

    /**
     * An inner class, so it reads the login from these preferences anew on every call.
     */
    private final CredentialsProvider credentialsProvider = new CredentialsProvider();

    @Inject
    public SettingsProvider() {
        // Field initializers run after this super call, so every pref above is created on the
        // "settings" store.
        super("settings");
    }

    public int getStationId() {
        return stationId.get();
    }

    public void setStationId(int id) {
        stationId.set(id);
    }

    public void setStationName(String name) {
        stationName.set(name);
    }

    public String getUserLogin() {
        return userLogin.get();
    }

    public void setUserLogin(String login) {
        userLogin.set(login);
    }

    public String getUserPassword() {
        return userPassword.get();
    }

    public void setUserPassword(String password) {
        userPassword.set(password);
    }

    public String getUserEmail() {
        return userEmail.get();
    }

    public void setUserEmail(String email) {
        userEmail.set(email);
    }

    public String getAppVersion() {
        return appVersion.get();
    }

    public void setAppVersion(String version) {
        appVersion.set(version);
    }

    public int getRateDialogCounter() {
        return rateDialogCounter.get();
    }

    public void setRateDialogCounter(int counter) {
        rateDialogCounter.set(counter);
    }

    public long getRateDialogLastShowTime() {
        return rateDialogLastShowTime.get();
    }

    public void setRateDialogLastShowTime(long time) {
        rateDialogLastShowTime.set(time);
    }

    /** How many times the app has started, counted by AppInitializer. */
    public int getStartsCount() {
        return startsCount.get();
    }

    public void setStartsCount(int count) {
        startsCount.set(count);
    }

    public boolean isFirstStart() {
        return firstStart.get();
    }

    public void setFirstStart(boolean first) {
        firstStart.set(first);
    }

    /** Whether the listener subscribed to the notification topic; a new topic is not subscribed. */
    public boolean isTopicSubscribed(String topic) {
        // One preference per topic, under "topic." plus its name. The setter below must use the
        // same key and default.
        return pref("topic." + topic, Boolean.class, false).get();
    }

    public void setTopicSubscribed(String topic, boolean subscribed) {
        pref("topic." + topic, Boolean.class, false).set(subscribed);
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * The stored login to the station API, for the API's requests; null while there is none.
     */
    public class CredentialsProvider implements Supplier<Credentials> {

        public boolean isValidCredentials() {
            // Login and password must both be non-empty. Either one alone counts as no
            // credentials.
            return LangUtils.isNotEmpty(getUserLogin()) && LangUtils.isNotEmpty(getUserPassword());
        }

        @Override
        public Credentials get() {
            // A new Credentials on each call, built from the login stored at that moment.
            return isValidCredentials() ? new Credentials(getUserLogin(), getUserPassword()) : null;
        }
    }
}
