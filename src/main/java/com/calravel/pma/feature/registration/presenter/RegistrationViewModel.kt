/*
 * Drives the registration screen by checking input, running interactor requests off the UI thread
 * and turning their outcomes into LiveData events for the view. initialize() checks the login
 * first: CheckCallback either posts a form to display or jumps straight to success. Form submit,
 * skip and third-party sign-in all register through one shared RegistrationCallback, which sends
 * login-conflict and authentication errors to the reset-password prompt and other errors to the
 * service-unavailable event. Every request turns showProgress on first, and both callbacks clear
 * it on success and on failure.
 */
package com.calravel.pma.feature.registration.presenter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calravel.App
import com.calravel.commons.android.app.AsyncTaskWrapper
import com.calravel.commons.android.app.RequestException
import com.calravel.commons.android.app.RequestListener
import com.calravel.commons.func.trycatch.Try
import com.calravel.exception.LoginException
import com.calravel.pma.feature.registration.entity.FormConfig
import com.calravel.pma.feature.registration.entity.FormData
import com.calravel.pma.feature.registration.entity.RegistrationModel
import com.calravel.pma.feature.registration.interactor.Interactor
import com.calravel.rbm.AuthenticationException
import com.calravel.rbm.RbmRequestErrorException
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject

@HiltViewModel
class RegistrationViewModel @Inject constructor(interactor: Interactor) : ViewModel() {

    companion object {
        private const val TAG = "Registration/ViewModel"
    }

    /**
     * Each call goes through request(listener), so the result comes back to that listener's
     * onRequestSuccess or onRequestFailure and not as a return value.
     */
    private val interactorAsync = AsyncTaskWrapper(Interactor::class.java, interactor)
    private val registration: RegistrationModel
    /**
     * A single callback instance is reused for every registration request, whether it comes from
     * the form, skip or third-party sign-in.
     */
    private val registrationCallback = RegistrationCallback()
    private val checkLoginCallback = CheckCallback()

    init {
        // The non-null assertion throws if the application context isn't available when the
        // ViewModel is built.
        val app = App.ctx()!!
        registration = app.model().registration
    }

    /**
     * CheckCallback posts only non-null configs here; a null config leads to goSuccess instead.
     */
    val displayForm: MutableLiveData<FormConfig?> = MutableLiveData()

    val showEmailError : MutableLiveData<String> = MutableLiveData()

    val showPasswordError : MutableLiveData<String> = MutableLiveData()
    val showResetPasswordPrompt: MutableLiveData<Unit> = MutableLiveData()
    val gotoResetPasswordScreen: MutableLiveData<Unit> = MutableLiveData()
    val goSuccess: MutableLiveData<Unit> = MutableLiveData()
    val showErrorServiceUnavailable: MutableLiveData<Unit> = MutableLiveData()

    val showProgress: MutableLiveData<Boolean> = MutableLiveData()

    fun initialize() {
        showProgress.value = true
        interactorAsync.request(checkLoginCallback).checkLogin()
    }

    fun onSubmitForm(firstName: String, lastName: String, email: String, password: String) {
        // Both fields are checked before returning, so the email and password errors can appear
        // together; for example, an empty email with password "abc" posts "Can't be empty" and
        // "Password is too short", and no request is sent.
        var hasError = false
        if (email.isEmpty()) {
            showEmailError.value = "Can't be empty"
            hasError = true
        } else if (!registration.isValidEmail(email)) {
            showEmailError.value = "Invalid email"
            hasError = true
        }
        if (password.isEmpty()) {
            showPasswordError.value = "Can't be empty"
            hasError = true
        } else if (password.length < 4) {
            showPasswordError.value = "Password is too short"
            hasError = true
        }

        if (hasError) return

        val data = FormData().apply {
            this.firstName = firstName
            this.lastName = lastName
            this.email = email
            this.password = password
        }

        // Progress is shown only after validation passes, so invalid input never leaves the
        // spinner on.
        showProgress.value = true

        interactorAsync
            .request(registrationCallback)
            .register(data)
    }

    fun onSkip() {
        showProgress.value = true
        // Registration is called without form data when the user skips.
        interactorAsync.request(registrationCallback).register()
    }

    fun onResetPassword() {
        gotoResetPasswordScreen.invoke()
    }

    fun onThirdPartySubmit(data: FormData) {
        showProgress.value = true
        // Third-party sign-ins register with a random password: the app keeps the login the
        // server gives back, and the email alone doesn't open the account
        data.password = UUID.randomUUID().toString()
        // The password is written into the caller's FormData object, so the caller's instance is
        // changed.
        interactorAsync.request(registrationCallback).register(data)
    }

    internal fun hideProgress() {
        showProgress.value = false
    }

    internal fun showProgress() {
        showProgress.value = true
    }

    /**
     * This extension lets a Unit event fire as event(); it sets value directly, so it has to be
     * called on the main thread.
     */
    internal operator fun MutableLiveData<Unit>.invoke() {
        value = Unit
    }

    private inner class CheckCallback : RequestListener<Try<FormConfig?>> {
        override fun onRequestSuccess(result: Try<FormConfig?>) {
            if (result.isSuccess) {
                // A successful result with a null config means no form is needed and the user can
                // go straight to success.
                val formConfig = result.get()
                if (formConfig != null) {
                    displayForm.value = formConfig
                } else {
                    goSuccess()
                }
            } else {
                val exception = result.exception
                // A taken login is detected from the error's text, so the prompt depends on the
                // server's wording matching.
                if (exception is RbmRequestErrorException &&
                    exception.contains("Login has already been taken")) {
                    showResetPasswordPrompt()
                } else {
                    showErrorServiceUnavailable();
                }
            }
            // Progress is cleared after every branch, including errors.
            hideProgress()
        }

        /**
         * Request-level failures get no special handling and are always shown as service
         * unavailable.
         */
        override fun onRequestFailure(requestException: RequestException) {
            showErrorServiceUnavailable()
            showProgress.value = false
        }

    }

    private inner class RegistrationCallback : RequestListener<Try<Void?>> {
        override fun onRequestSuccess(result: Try<Void?>) {
            // The Void result carries no value, so only success or failure decides the outcome.
            if (result.isFailure) {
                when (val exception = result.exception) {
                    is LoginException -> {
                        showResetPasswordPrompt.invoke()
                    }
                    is AuthenticationException -> {
                        showResetPasswordPrompt.invoke()
                    }
                    is RbmRequestErrorException -> {
                        if (exception.contains("Login has already been taken")) {
                            showResetPasswordPrompt.invoke()
                        } else {
                            showErrorServiceUnavailable()
                        }
                    }
                    else -> {
                        showErrorServiceUnavailable()
                    }
                }
            } else {
                goSuccess.invoke()
            }
            hideProgress()
        }

        override fun onRequestFailure(requestException: RequestException) {
            showErrorServiceUnavailable.value = Unit
            showProgress.value = false
        }
    }
}
