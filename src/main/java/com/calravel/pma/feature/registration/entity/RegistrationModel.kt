package com.calravel.pma.feature.registration.entity

import android.util.Patterns
import com.calravel.configuration.SettingsProvider
import com.calravel.rbm.Credentials
import java.util.Optional
import javax.inject.Inject

/**
 * Rules of the registration form.
 */
class RegistrationModel @Inject constructor(private val settings: SettingsProvider) {

    /** The listener's stored login to the station API, if there is one. */
    val creds: Optional<Credentials> get() = Optional.ofNullable(settings.credentialsProvider.get())

    /** The e-mail the listener registered the stored login with; null with no login or no e-mail. */
    val email: String? get() = settings.userEmail?.takeIf { it.isNotBlank() && creds.isPresent }

    /**
     * The whole string must match, so an empty one is invalid.
     */
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
