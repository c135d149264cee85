/*
 * Subscribes on the main thread to the app's shared initialization state stream. Each state
 * becomes a status text, progress and retry visibility, and possibly a launch of registration or
 * station selection. Launch results and retry clicks are pushed back into the same stream with
 * onNext, so the flow and this screen drive each other. An error from the stream is shown as a
 * connection error. Completion opens the main screen and finishes this one.
 */
package com.calravel.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.registration.view.RegistrationActivity
import com.calravel.pra.initialization.Initialization.State
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The launcher: holds the user while Initialization runs, showing its state, opens registration or
 * station selection when the flow asks for them, and the main screen when the flow completes.
 */
class InitialActivity : AppCompatActivity() {

    /**
     * A getter, so each use reads the stream from the app context anew instead of keeping one from
     * construction.
     */
    private val state get() = App.ctx().initialization.state
    /**
     * Kept so that onDestroy can end the subscription; it stays null until onCreate subscribes.
     */
    private var disposable: Disposable? = null
    private lateinit var status: TextView
    private lateinit var progress: View
    private lateinit var retry: View

    // Registration or a chosen station lets the flow go on; leaving them closes the app.
    private val registration = registerForActivityResult(StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) state.onNext(State.RETRY) else finish()
    }
    private val stationSelection = registerForActivityResult(StartActivityForResult()) {
        // A chosen station restarts the flow with RESTART_BRANDED, where a registration result
        // only asks for RETRY.
        if (it.resultCode == RESULT_OK) state.onNext(State.RESTART_BRANDED) else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial)
        status = findViewById(R.id.initial_status)
        progress = findViewById(R.id.initial_progress)
        retry = findViewById(R.id.initial_retry)
        retry.setOnClickListener { state.onNext(State.RETRY) }
        // The error handler ignores the throwable and shows CONNECTION_ERROR, which brings up the
        // retry button; completion calls openMain.
        disposable = state.observeOn(AndroidSchedulers.mainThread())
            .subscribe(::show, { show(State.CONNECTION_ERROR) }, ::openMain)
    }

    override fun onDestroy() {
        // Disposing keeps show and openMain from running on a destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }

    private fun show(state: State) {
        status.setText(
            when (state) {
                State.WAITING_FOR_CONNECTION -> R.string.initial_waiting_for_connection
                State.CONNECTION_ERROR -> R.string.initial_connection_error
                State.SERVICE_ERROR_RETRY -> R.string.initial_service_error
                State.ACCOUNT_DELETION_IN_PROGRESS -> R.string.initial_account_deletion_in_progress
                State.ACCOUNT_DELETION_DONE -> R.string.initial_account_deletion_done
                else -> R.string.initial_loading
            }
        )
        // Retry only where the flow waits for the listener; on SERVICE_ERROR_RETRY it retries by itself.
        val error = state == State.CONNECTION_ERROR
        retry.isVisible = error
        // For example, WAITING_FOR_CONNECTION shows progress and no retry, while
        // ACCOUNT_DELETION_DONE shows neither.
        progress.isVisible = !error && state != State.ACCOUNT_DELETION_DONE
        when (state) {
            // Each emission of a requesting state launches the page again, and the result
            // callbacks above answer it.
            State.REQUESTING_REGISTRATION -> registration.launch(Intent(this, RegistrationActivity::class.java))
            State.REQUESTING_STATION_SELECTION -> stationSelection.launch(Intent(this, AddStationActivity::class.java))
            else -> Unit
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing takes the launcher off the back stack, so going back from the main screen
        // doesn't return here.
        finish()
    }
}
