package com.calravel.pma.feature.registration.entity

import android.util.Patterns
import javax.inject.Inject

/**
 * Rules of the registration form.
 */
class RegistrationModel @Inject constructor() {
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
