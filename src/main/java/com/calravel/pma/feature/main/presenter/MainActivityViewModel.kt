package com.calravel.pma.feature.main.presenter

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.pbs.passport.data.MvaultImpl
import com.calravel.pma.feature.pbs.passport.entity.MembershipInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.time.ZonedDateTime
import javax.inject.Inject

/**
 * The prompts the main screen shows when it opens: new notification topics, a PBS membership
 * about to expire, notifications turned off (settings, or the permission on API 33+).
 */
@HiltViewModel
class MainActivityViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mvault: MvaultImpl,
) : ViewModel() {

    /**
     * The prompts' state lives in its own preferences file, so it lasts across app starts.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val disposables = CompositeDisposable()

    /**
     * Once keeps a rotation from showing the topic dialog again. The other prompts are plain
     * LiveData, which gives its last value to each new observer.
     */
    private val _showFcmTopicChangedDialog: MutableLiveData<Unit> = Once()
    val showFcmTopicChangedDialog: LiveData<Unit> = _showFcmTopicChangedDialog

    private val _showPbsExpirationPrompt = MutableLiveData<ZonedDateTime>()
    val showPbsExpirationPrompt: LiveData<ZonedDateTime> = _showPbsExpirationPrompt

    private val _showNotificationSettingsPrompt = MutableLiveData<Unit>()
    val showNotificationSettingsPrompt: LiveData<Unit> = _showNotificationSettingsPrompt

    private val _requestNotificationPermissions = MutableLiveData<Unit>()
    val requestNotificationPermissions: LiveData<Unit> = _requestNotificationPermissions

    /**
     * These checks run once per view model, not once per activity instance.
     */
    init {
        val app = App.ctx()
        // The topic and notification prompts apply only when cloud messaging is on.
        if (app.cloudMessaging.isFeatureEnabled()) {
            checkTopics()
            checkNotificationsEnabled()
        }
        if (context.resources.getBoolean(R.bool.pbs__passport)) checkPbsMembership()
    }

    fun onUserAcceptsNotificationPermission() {
        // Accepting and denying record the same metric.
        App.ctx().metrics().notificationAvailabilityCheck()
    }

    fun onUserDeniesNotificationPermission() {
        App.ctx().metrics().notificationAvailabilityCheck()
    }

    /** Topics the station added since the last start are offered in the topic settings. */
    private fun checkTopics() {
        // Topics with no name are dropped. With no primary station the set is empty.
        val topics = App.ctx().model().primaryStation?.pushNotificationTopics.orEmpty().mapNotNull { it.topic }.toSet()
        val known = prefs.getStringSet(KEY_TOPICS, null)
        // On the first start nothing is stored yet, so no dialog shows. Only added topics prompt,
        // removed ones don't. Example: stored {a, b} and current {a, c} shows the dialog.
        if (known != null && !known.containsAll(topics)) _showFcmTopicChangedDialog.value = Unit
        // The current set is stored every time, so the next start compares against it.
        prefs.edit().putStringSet(KEY_TOPICS, topics).apply()
    }

    /**
     * With notifications off, the permission is asked once (API 33+); after that, or on older
     * versions, the user is sent to the settings once.
     */
    private fun checkNotificationsEnabled() {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        // The flag is saved before the request, so the permission is asked at most once. Because
        // of the else, the settings prompt can come only on a later start.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean(KEY_PERMISSION_ASKED, false)) {
            prefs.edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
            _requestNotificationPermissions.value = Unit
        } else if (!prefs.getBoolean(KEY_SETTINGS_PROMPTED, false)) {
            prefs.edit().putBoolean(KEY_SETTINGS_PROMPTED, true).apply()
            // Each prompt shows at most once for the app's install.
            _showNotificationSettingsPrompt.value = Unit
        }
    }

    /** The user's membership is looked up with the account's e-mail. */
    private fun checkPbsMembership() {
        // The e-mail is read once, at creation.
        val email = App.ctx().model().registration.email
        disposables.add(
            Maybe.fromCallable<MembershipInfo> { mvault.check(email) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    if (isExpiring(info, ZonedDateTime.now())) _showPbsExpirationPrompt.value = info.expireDate
                }, { Log.w(TAG, "Membership check failed", it) })
        )
    }

    override fun onCleared() {
        disposables.dispose()
    }

    /** A value given to the observer once: an activity made anew (after a rotation) isn't given it again. */
    private class Once<T> : MutableLiveData<T>() {
        /**
         * One flag serves all observers: only the first delivery after a set passes. A second
         * observer, or the observer of a new activity, gets nothing until the next set.
         */
        private var pending = false

        override fun setValue(value: T) {
            pending = true
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) =
            super.observe(owner) { if (pending) { pending = false; observer.onChanged(it) } }
    }

    companion object {
        private const val TAG = "MainActivityViewModel"
        private const val PREFS = "main_prompts"
        private const val KEY_TOPICS = "knownTopics"
        private const val KEY_PERMISSION_ASKED = "notificationPermissionAsked"
        private const val KEY_SETTINGS_PROMPTED = "notificationSettingsPrompted"
        /**
         * Example: a membership ending in 10 days whose grace ends in 40 prompts. One ending in 31
         * days doesn't. An expiry already past still prompts while its grace runs.
         */
        private const val EXPIRATION_WARNING_DAYS = 30L

        /** An active membership that ends within the warning days, or ended but is in grace. */
        internal fun isExpiring(info: MembershipInfo, now: ZonedDateTime) =
            info.status == MembershipInfo.STATUS_ON &&
                info.expireDate.isBefore(now.plusDays(EXPIRATION_WARNING_DAYS)) &&
                info.gracePeriod.isAfter(now)
    }
}
