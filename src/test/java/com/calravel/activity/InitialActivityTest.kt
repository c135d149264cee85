/*
 * Drives InitialActivity, the start gate, against a stub server under Robolectric and checks where
 * each start leads. A plain start goes to the main screen. A down server shows errors and a
 * working Retry. A fired alarm plays the live station. A station asking for registration opens the
 * form. Stored logins the server reports deleted or refuses are forgotten. Each test sends the
 * app's HTTP to its own server with StartFlow.point before any activity starts.
 */
package com.calravel.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.calravel.App
import com.calravel.LiveRadio
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.pma.feature.alarm.data.AlarmService
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.registration.data.RbmAccountApi
import com.calravel.pma.feature.registration.view.RegistrationActivity
import com.calravel.pra.initialization.Initialization.State
import com.calravel.stubs.StubServer
import com.calravel.stubs.addStreams
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class InitialActivityTest {

    /**
     * setup() runs the activity through create, start and resume, which begins the start flow.
     */
    private fun start() = Robolectric.buildActivity(InitialActivity::class.java).setup().get()

    /**
     * Turns the main looper until the activity starts another one, then gives that activity's
     * class name. StartFlow.await fails after 30 seconds.
     */
    private fun opened(from: Activity) = StartFlow.next(from).component!!.className

    @Test
    fun startReachesMainScreen() = StubServer().start().use { server ->
        StartFlow.point(server)
        val initial = start()
        assertEquals(MainActivity::class.java.name, opened(initial))
        // The gate finishes itself after opening the main screen.
        assertTrue(initial.isFinishing)
    }

    @Test
    fun serverDownShowsConnectionErrorAndRetryReachesMainScreen() = StubServer().start().use { server ->
        server.down = true
        StartFlow.point(server)
        // The station group's retries wait on the new-thread scheduler: here they wait for the test.
        val time = TestScheduler()
        // Every new-thread scheduler is now this one TestScheduler, so delayed retries only run
        // when the test moves its clock. The finally restores the default handler for later tests.
        RxJavaPlugins.setNewThreadSchedulerHandler { time }
        try {
            val initial = start()
            val status = initial.findViewById<TextView>(R.id.initial_status)
            val retry = initial.findViewById<View>(R.id.initial_retry)
            // While the gate retries by itself it shows why, and no Retry that would start a second flow.
            StartFlow.await { status.takeIf { it.text.toString() == initial.getString(R.string.initial_service_error) } }
            assertFalse("no Retry while retrying", retry.isShown)
            StartFlow.await {
                // Each pass moves retry time 5 s, until the retries run out and the status shows
                // the connection error.
                time.advanceTimeBy(5, TimeUnit.SECONDS)
                retry.takeIf { status.text.toString() == initial.getString(R.string.initial_connection_error) }
            }
            assertTrue(retry.isShown)
            // A station chosen now (the station selection's RESTART_BRANDED) loads off the main thread
            // while the retries' clock runs on, and its last failure shows the error and Retry again.
            val states = CopyOnWriteArrayList<State>()
            val gate = App.ctx().initialization.state
            gate.subscribe { states += it }
            val ticking = AtomicBoolean(true)
            // The new load runs off the main thread while await only turns the main looper, so
            // this thread keeps moving the test clock. It advances 5 s every 20 ms; without it,
            // the retries would never fire.
            val clock = thread { while (ticking.get()) { time.advanceTimeBy(5, TimeUnit.SECONDS); Thread.sleep(20) } }
            try {
                // Pushes the state into the gate as if the station selection had asked for a
                // branded restart.
                gate.onNext(State.RESTART_BRANDED)
                // Ends once a retry was seen and the latest state is CONNECTION_ERROR, meaning the
                // reload failed for good.
                StartFlow.await { states.takeIf { State.SERVICE_ERROR_RETRY in it && it.last() == State.CONNECTION_ERROR } }
            } finally {
                // The clock thread is stopped and joined before the scheduler handler is reset, so
                // it cannot move time afterward.
                ticking.set(false)
                clock.join()
            }
            // Lets the main thread apply the last state to the views before Retry is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(retry.isShown)
            server.down = false
            // With the server back, one press of Retry must lead straight to the main screen.
            retry.performClick()
            assertEquals(MainActivity::class.java.name, opened(initial))
        } finally {
            RxJavaPlugins.setNewThreadSchedulerHandler(null)
        }
    }

    @Test
    fun firedAlarmPlaysTheLiveStationOnceTheStartCompletes() = StubServer().addStreams().start().use { server ->
        StartFlow.point(server)
        LiveRadio.addMp3Decoder()
        val player = App.getAudioService()
        // the station the listener had chosen
        player.setLiveDataAndSwitch(LiveRadio.station("${server.baseUrl}/stream/live"))
        try {
            // setPackage makes the broadcast explicit to this app. The intent it starts is then
            // fed into InitialActivity.
            App.ctx().sendBroadcast(Intent(AlarmService.ACTION_ALARM).setPackage(App.ctx().packageName))
            val launch = StartFlow.await { shadowOf(App.ctx()).nextStartedActivity }
            assertEquals(MainActivity::class.java.name, opened(Robolectric.buildActivity(InitialActivity::class.java, launch).setup().get()))
            // the player's clock goes on as it waits
            StartFlow.until("the live station to play", 30) { player.isPlaying }
            shadowOf(Looper.getMainLooper()).idle()
            // Playing the station clears the alarm flag. The finally resets the flag anyway, so a
            // failure cannot carry over into later tests.
            assertFalse(AlarmService.shouldPlayAlarm)
        } finally {
            player.stop()
            AlarmService.shouldPlayAlarm = false
        }
    }

    @Test
    fun stationAskingForRegistrationOpensRegistration() = StubServer().start().use { server ->
        server.route("/v2/stations/5/registration.xml") { server.serveFile(it, "registration/form.xml") }
        StartFlow.point(server)
        val initial = start()
        val asked = StartFlow.next(initial)
        assertEquals(RegistrationActivity::class.java.name, asked.component!!.className)

        // Skipping the form registers an anonymous listener, and the start goes on to the main screen.
        val registration = Robolectric.buildActivity(RegistrationActivity::class.java, asked).setup().get()
        val title = registration.findViewById<TextView>(R.id.registration_title)
        // The title only shows once the form has loaded from the server.
        StartFlow.await { title.takeIf { it.text.toString() == "Join Calravel Public Radio" } }
        registration.findViewById<View>(R.id.registration_skip).performClick()
        StartFlow.await { registration.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(registration).resultCode)
        // The login the server made for this registration is its account's, and it is active
        val settings = App.getSettings()
        // Asks the account API with the saved login and password, so the check covers the server's
        // own record.
        assertEquals("active", RbmAccountApi.accountStatus(settings.userLogin, settings.userPassword))
        // The registration's OK result is handed to the gate by hand, which then goes on to the
        // main screen.
        shadowOf(initial).receiveResult(asked, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, opened(initial))
    }

    @Test
    fun deletedAccountIsForgottenAtStart() = StubServer().start().use { server ->
        server.route("/v2/account.xml") { StubServer.send(it, 200, "<account><status>deleted</status></account>".toByteArray()) }
        StartFlow.point(server)
        // A saved login makes the start check the account, which the route above reports as
        // deleted.
        App.getSettings().userLogin = "listener-5"
        App.getSettings().userPassword = "x7Kp2mQa"
        val states = CopyOnWriteArrayList<State>()
        App.ctx().initialization.state.subscribe { states += it }
        assertEquals(MainActivity::class.java.name, opened(start()))
        // Only the ACCOUNT states are compared, in order: deletion starting, then done.
        assertEquals(listOf(State.ACCOUNT_DELETION_IN_PROGRESS, State.ACCOUNT_DELETION_DONE), states.filter { it.name.startsWith("ACCOUNT") })
        assertNull(App.getSettings().userLogin)
    }

    @Test
    fun refusedLoginIsForgottenAtStart() = StubServer().start().use { server ->
        StartFlow.point(server)
        // The stub is expected to refuse this login, while the start still reaches the main screen
        // and drops it.
        App.getSettings().userLogin = "listener-5"
        App.getSettings().userPassword = "old"
        assertEquals(MainActivity::class.java.name, opened(start()))
        assertNull(App.getSettings().userLogin)
    }
}
