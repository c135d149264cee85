/*
 * Tests RegistrationViewModel's form checks and its handling of the stub account server's answers.
 * The first test checks local validation, which sends no request. It then checks that a 422
 * "already taken" answer leads to a password-reset prompt, and that skipping that prompt while the
 * server returns 500 shows the service as unavailable. The second test registers through a
 * third-party sign-in and confirms that the stored credentials open an active account, while the
 * email used as a password is refused.
 */
package com.calravel.pma.feature.registration.presenter

import com.calravel.App
import com.calravel.StartFlow
import com.calravel.pma.feature.registration.data.RbmAccountApi
import com.calravel.pma.feature.registration.entity.FormData
import com.calravel.pma.feature.registration.interactor.InteractorImpl
import com.calravel.rbm.AuthenticationException
import com.calravel.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationViewModelTest {

    @Test
    fun formIsCheckedAndServerRefusalsAreShown() = StubServer().start().use { server ->
        var answer = 422 to "<errors><error>Login has already been taken</error></errors>"
        server.route("/v2/users.xml") { StubServer.send(it, answer.first, answer.second.toByteArray()) }
        StartFlow.point(server)
        val vm = RegistrationViewModel(InteractorImpl())

        // Empty email and password each give "Can't be empty".
        vm.onSubmitForm("Ann", "Lee", "", "")
        assertEquals("Can't be empty", vm.showEmailError.value)
        assertEquals("Can't be empty", vm.showPasswordError.value)
        // "ann@" fails the email format and "abc" is too short. No progress is shown because
        // nothing was sent.
        vm.onSubmitForm("Ann", "Lee", "ann@", "abc")
        assertEquals("Invalid email", vm.showEmailError.value)
        assertEquals("Password is too short", vm.showPasswordError.value)
        assertNull(vm.showProgress.value)

        // A login the server already has offers a password reset; any other refusal says the service is down.
        vm.onSubmitForm("Ann", "Lee", "ann@example.org", "secret")
        // The 422 answer about a taken login brings the reset-password prompt.
        StartFlow.await { vm.showResetPasswordPrompt.value }
        answer = 500 to "down"
        // Skipping the prompt sends the form again, and this time the server answers 500.
        vm.onSkip()
        StartFlow.await { vm.showErrorServiceUnavailable.value }
        // After the failure, progress is switched off and success is never reached.
        assertEquals(false, vm.showProgress.value)
        assertNull(vm.goSuccess.value)
    }

    @Test
    fun aThirdPartySignInRegistersAnAccountThatTheEmailAloneDoesNotOpen(): Unit = StubServer().start().use { server ->
        StartFlow.point(server)
        val vm = RegistrationViewModel(InteractorImpl())
        // Only a first name and an email are given, with no password.
        vm.onThirdPartySubmit(FormData().apply { firstName = "Ann"; email = "ann@example.org" })
        StartFlow.await { vm.goSuccess.value }
        val settings = App.getSettings()
        // The login and password saved in settings after success open an active account.
        assertEquals("active", RbmAccountApi.accountStatus(settings.userLogin, settings.userPassword))
        // Using the email as the password is refused with an AuthenticationException.
        assertThrows(AuthenticationException::class.java) { RbmAccountApi.accountStatus(settings.userLogin, "ann@example.org") }
    }
}
