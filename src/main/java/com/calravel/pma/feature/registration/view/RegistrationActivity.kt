package com.calravel.pma.feature.registration.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.calravel.R
import com.calravel.pma.feature.registration.presenter.RegistrationViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * The registration form a station asks for at start. It finishes with RESULT_OK once the listener
 * is registered, or has skipped the form.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class RegistrationActivity : Hilt_RegistrationActivity() {

    private var resetPasswordUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        val vm = ViewModelProvider(this)[RegistrationViewModel::class.java]
        val title = findViewById<TextView>(R.id.registration_title)
        val message = findViewById<TextView>(R.id.registration_message)
        val firstName = findViewById<EditText>(R.id.registration_first_name)
        val lastName = findViewById<EditText>(R.id.registration_last_name)
        val email = findViewById<EditText>(R.id.registration_email)
        val password = findViewById<EditText>(R.id.registration_password)
        val submit = findViewById<TextView>(R.id.registration_submit)
        val skip = findViewById<TextView>(R.id.registration_skip)
        val progress = findViewById<android.view.View>(R.id.registration_progress)

        submit.setOnClickListener {
            vm.onSubmitForm(firstName.text.toString(), lastName.text.toString(), email.text.toString(), password.text.toString())
        }
        skip.setOnClickListener { vm.onSkip() }

        vm.displayForm.observe(this) { config ->
            config ?: return@observe
            title.text = config.title ?: getString(R.string.registration_title)
            message.text = config.message
            // The skip button is hidden when the form can't be skipped.
            skip.isVisible = config.isSkippable
            // Kept for the reset-password prompt. Null makes the reset button do nothing.
            resetPasswordUrl = config.resetPasswordUrl
        }
        vm.showEmailError.observe(this) { email.error = it }
        vm.showPasswordError.observe(this) { password.error = it }
        vm.showProgress.observe(this) {
            progress.isVisible = it
            // Buttons are disabled during a request so it isn't sent twice.
            submit.isEnabled = !it
            skip.isEnabled = !it
        }
        // Shown when the server reports the login as taken; offers a password reset.
        vm.showResetPasswordPrompt.observe(this) {
            AlertDialog.Builder(this)
                .setMessage(R.string.registration_login_taken)
                .setPositiveButton(R.string.registration_reset_password) { _, _ -> vm.onResetPassword() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        vm.gotoResetPasswordScreen.observe(this) {
            resetPasswordUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        vm.showErrorServiceUnavailable.observe(this) {
            Toast.makeText(this, R.string.registration_service_unavailable, Toast.LENGTH_LONG).show()
        }
        vm.goSuccess.observe(this) {
            setResult(RESULT_OK)
            finish()
        }
        // Only on first creation. After rotation the view model keeps its state, and LiveData
        // redelivers its last values.
        if (savedInstanceState == null) vm.initialize()
    }
}
