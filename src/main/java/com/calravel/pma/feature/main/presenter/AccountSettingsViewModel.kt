package com.calravel.pma.feature.main.presenter

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calravel.configuration.SettingsProvider
import com.calravel.pma.feature.registration.data.RbmAccountApi
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject

/**
 * The account settings page: the listener's login as the station API knows it, and the request
 * to delete the account. [deleted] tells once the station API has taken the request.
 */
@HiltViewModel
class AccountSettingsViewModel @Inject constructor(private val settings: SettingsProvider) : ViewModel() {

    /**
     * Both requests are disposed in onCleared, so no result arrives after the model is gone.
     */
    private val disposables = CompositeDisposable()

    private val _login = MutableLiveData<String>()
    val login: LiveData<String> = _login

    /**
     * There is no initial value. Observers see nothing until a deletion request ends.
     */
    private val _deleted = MutableLiveData<Boolean>()
    /** True once the account's deletion is asked for, false when the request failed. */
    val deleted: LiveData<Boolean> = _deleted

    /** Whether the listener has an account: a stored login to the station API. */
    val hasAccount: Boolean get() = settings.credentialsProvider.isValidCredentials

    init {
        // The login is fetched only with stored credentials. A null result or a failure leaves
        // login unset; a failure is only logged.
        if (hasAccount) disposables.add(
            Maybe.fromCallable<String> { RbmAccountApi.accountLogin(settings.userLogin, settings.userPassword) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(_login::setValue) { Log.w(TAG, "account", it) }
        )
    }

    /**
     * Each call sends a new request with the credentials read at that moment. The page disables
     * its button to keep to one request at a time.
     */
    fun deleteAccount() {
        disposables.add(
            Completable.fromAction { RbmAccountApi.deleteAccount(settings.userLogin, settings.userPassword) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _deleted.value = true }, {
                    Log.w(TAG, "account deletion", it)
                    // False lets the page enable the button again and report the failure.
                    _deleted.value = false
                })
        )
    }

    override fun onCleared() {
        disposables.dispose()
    }

    companion object {
        private const val TAG = "AccountSettingsViewModel"
    }
}
