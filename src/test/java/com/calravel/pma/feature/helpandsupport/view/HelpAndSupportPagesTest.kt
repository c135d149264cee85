/*
 * Runs the app's screens under Robolectric against a stub station server. The start flow opens the
 * main screen, Help & Support is reached through the app's router, and rows are tapped by their
 * shown text. Started intents are read from Robolectric's queue, and each activity is built by
 * hand from the intent the app started. The tests cover account deletion through a restart, a
 * refused deletion, notification topic switches and their prompt, the tutorial, and the About
 * page.
 */
package com.calravel.pma.feature.helpandsupport.view

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.calravel.App
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.activity.AboutActivity
import com.calravel.activity.InitialActivity
import com.calravel.pma.feature.main.presenter.MainActivityViewModel
import com.calravel.pma.feature.main.view.AccountSettingsFragment
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.messaging.view.TopicListFragment
import com.calravel.pma.feature.registration.view.RegistrationActivity
import com.calravel.pma.feature.tutorial.view.TutorialActivity
import com.calravel.pra.initialization.Initialization.State
import com.calravel.stubs.StubServer
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The pages Help & Support opens: account settings, notification topics, the tutorial, About. */
@RunWith(RobolectricTestRunner::class)
class HelpAndSupportPagesTest {

    private val server = StubServer().start()

    @After
    fun tearDown() = server.close()

    /**
     * Runs the main-looper tasks that are due, such as fragment transactions and posted view
     * updates.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /** The next screen the app opens that [matches]; the screens opened before it are passed over. */
    private fun opened(matches: (Intent) -> Boolean): Intent = StartFlow.await {
        // Each nextStartedActivity call removes an intent from the queue, so the intents skipped
        // here are gone for later calls. The block yields null until a match has been started, and
        // that block is what StartFlow.await is given.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull(matches)
    }

    private fun opened(cls: Class<*>) = opened { it.component?.className == cls.name }

    private fun start() = Robolectric.buildActivity(InitialActivity::class.java).setup().get()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java, opened(MainActivity::class.java)).setup().get().also { idle() }

    private fun page(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.content_frame)!!.javaClass

    /**
     * Searches depth-first, in child order, for a TextView whose text equals text exactly, and the
     * first hit wins.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row of the main screen's page that shows [text]. */
    private fun tap(a: MainActivity, text: String) {
        var row = find(a.findViewById(R.id.content_frame), text) ?: error("no $text")
        // The matched text view may have no click listener of its own, so the click goes to the
        // nearest ancestor that has one.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        idle()
    }

    private fun helpAndSupport() {
        // Navigates through the app's router, then idles so the fragment is in place before any
        // rows are searched.
        App.ctx().navigation.router.navigate(HelpAndSupportFragment::class.java)
        idle()
    }

    @Test
    fun accountDeletionGoesThroughTheDeletionStatesToRegistration() {
        server.route("/v2/stations/5/registration.xml") { server.serveFile(it, "registration/form.xml") }
        StartFlow.point(server)
        fun register(initial: Activity) {
            val asked = opened(RegistrationActivity::class.java)
            val registration = Robolectric.buildActivity(RegistrationActivity::class.java, asked).setup().get()
            StartFlow.await { registration.findViewById<View>(R.id.registration_skip).takeIf { it.isShown } }.performClick()
            StartFlow.await { registration.takeIf { it.isFinishing } }
            // Registration's result is handed to the initial activity by hand with receiveResult,
            // as RESULT_OK.
            shadowOf(initial).receiveResult(asked, Activity.RESULT_OK, null)
        }
        register(start())
        val a = main()
        // The login is read before the deletion so it can be matched against the server's record
        // and the page text.
        val login = App.getSettings().userLogin
        helpAndSupport()
        tap(a, a.getString(R.string.help_and_support_account_settings_title))
        assertEquals(AccountSettingsFragment::class.java, page(a))
        val shown = a.getString(R.string.account_login, login)
        // The account page fills in after it opens, so the test waits until the login text
        // appears.
        StartFlow.await { find(a.findViewById(R.id.content_frame), shown) }

        tap(a, a.getString(R.string.account_delete))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartFlow.await { a.takeIf { it.isFinishing } }
        assertEquals(listOf(login), server.deletions)

        // The app restarts into the start gate, which follows the deletion, then asks the new listener to register.
        val restart = opened(InitialActivity::class.java)
        val states = CopyOnWriteArrayList<State>()
        // The subscription is made before the new initial activity is built, so every state it
        // goes through from its start is recorded.
        App.ctx().initialization.state.subscribe { states += it }
        val initial = Robolectric.buildActivity(InitialActivity::class.java, restart).setup().get()
        val status = initial.findViewById<TextView>(R.id.initial_status)
        StartFlow.await { status.takeIf { it.text.toString() == initial.getString(R.string.initial_account_deletion_in_progress) } }
        opened(RegistrationActivity::class.java)
        // Only the ACCOUNT states are compared, in order, and the other states the initialization
        // passes through are left out.
        assertEquals(listOf(State.ACCOUNT_DELETION_IN_PROGRESS, State.ACCOUNT_DELETION_DONE), states.filter { it.name.startsWith("ACCOUNT") })
        assertNull(App.getSettings().userLogin)
    }

    @Test
    fun accountPageWithNoAccountAndWithADeletionRefused() {
        server.route("/v2/account.xml") {
            // Deletes fail with 500, while every read returns an active account for listener-5.
            if (it.requestMethod == "DELETE") StubServer.send(it, 500, "down".toByteArray())
            else StubServer.send(it, 200, "<account><login>listener-5</login><status>active</status></account>".toByteArray())
        }
        StartFlow.point(server)
        start()
        val a = main()
        val content = a.findViewById<View>(R.id.content_frame)
        helpAndSupport()
        tap(a, a.getString(R.string.help_and_support_account_settings_title))
        // No login is set yet, so the page shows the no-account text and hides the delete button.
        assertTrue(find(content, a.getString(R.string.account_none))!!.isShown)
        assertFalse("nothing to delete", a.findViewById<View>(R.id.account_delete).isShown)

        // A deletion that the station API refuses leaves the account as it was.
        App.getSettings().userLogin = "listener-5"
        // The stored credentials are set directly, and the page is then opened anew so that it
        // reads them.
        App.getSettings().userPassword = "x7Kp2mQa"
        helpAndSupport()
        tap(a, a.getString(R.string.help_and_support_account_settings_title))
        StartFlow.await { find(content, a.getString(R.string.account_login, "listener-5")) }
        tap(a, a.getString(R.string.account_delete))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartFlow.await { ShadowToast.getTextOfLatestToast()?.takeIf { it == a.getString(R.string.account_delete_failed) } }
        // After the refusal, the delete button is usable again, the screen stays open and the
        // stored login is kept.
        assertTrue(a.findViewById<View>(R.id.account_delete).isEnabled)
        assertFalse(a.isFinishing)
        assertEquals("listener-5", App.getSettings().userLogin)
    }

    @Test
    fun topicToggleSubscribesAtTheMessagingServiceAndSurvivesReopening() {
        StartFlow.point(server)
        start()
        val main = Robolectric.buildActivity(MainActivity::class.java, opened(MainActivity::class.java)).setup()
        // The prompt is raised by setting the view model's LiveData directly, cast to its mutable
        // type.
        val a = main.get()
        // The main screen's "topics changed" prompt: Settings opens the topics.
        (ViewModelProvider(a)[MainActivityViewModel::class.java].showFcmTopicChangedDialog as MutableLiveData).value = Unit
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(TopicListFragment::class.java, page(a))
        // Reads through main.get(), so it finds the switch in the current activity even after
        // main.recreate(). The switch's row is two parents up from the topic's name.
        fun breaking(): SwitchCompat =
            (find(main.get().findViewById(R.id.content_frame), "Breaking news")!!.parent.parent as View).findViewById(R.id.topic_switch)
        // Leaving for the live page and coming back builds the topic page anew, so the switch
        // shows what the page reads back rather than what the old view held.
        fun reopen() {
            App.ctx().navigation.router.navigate(LiveFragment::class.java)
            idle()
            App.ctx().navigation.router.navigate(TopicListFragment::class.java)
            idle()
        }
        // Read once and checked after each click, so it reflects subscriptions made later.
        val subscribed = FirebaseMessaging.getInstance().subscribedTopics
        assertFalse(breaking().isChecked)
        breaking().performClick()
        assertTrue("breaking" in subscribed)
        reopen()
        assertTrue("subscribed after reopening", breaking().isChecked)
        breaking().performClick()
        assertFalse("breaking" in subscribed)
        reopen()
        assertFalse(breaking().isChecked)

        // With notifications off for the app, the page offers the system's settings.
        val systemSettings = a.findViewById<View>(R.id.topic_system_settings)
        assertFalse(systemSettings.isShown)
        // With notifications turned off in the shadow NotificationManager, the reopened page shows
        // the system-settings row.
        shadowOf(a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        reopen()
        tap(a, a.getString(R.string.topic_open_system_settings))
        opened { it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS }

        // Turned on, then the screen rotated: the switch shows it, and the topics prompt doesn't show again.
        breaking().performClick()
        main.recreate()
        idle()
        // The switch turned on before the rotation is still on in the recreated activity.
        assertTrue(breaking().isChecked)
        val prompt = a.getString(R.string.messaging_service_topics_changed)
        // Of every dialog shown during the test, only the one raised at the start carries the
        // topics-changed message.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == prompt })
    }

    @Test
    fun tutorialShowsItsPagesUntilSwipedPastTheLastAndNotAgain() {
        StartFlow.point(server)
        start()
        main()
        // The tutorial is opened once the main screen is up on this first run.
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, opened(TutorialActivity::class.java)).setup().get()
        val pager = tutorial.findViewById<ViewPager2>(R.id.tutorial_pager)
        assertEquals(3, pager.adapter!!.itemCount)
        fun tapPage() {
            (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        tapPage()
        tapPage()
        // Two taps advance from page 0 to the last page, index 2, without closing the tutorial.
        assertEquals(2, pager.currentItem)
        assertFalse(tutorial.isFinishing)
        pager.beginFakeDrag()
        // Dragging left past the last page closes the tutorial.
        pager.fakeDragBy(-200f)
        pager.endFakeDrag()
        idle()
        assertTrue("swiped past the last page", tutorial.isFinishing)

        // A second main screen must not start the tutorial again, so every intent started since is
        // drained and checked.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == TutorialActivity::class.java.name })
    }

    @Test
    @Config(qualifiers = "h1600dp")
    fun aboutShowsTheAppsVersion() {
        StartFlow.point(server)
        start()
        val a = main()
        helpAndSupport()
        assertNull("no help text to show", find(a.findViewById(R.id.content_frame), a.getString(R.string.help)))
        tap(a, a.getString(R.string.about))
        val about = Robolectric.buildActivity(AboutActivity::class.java, opened(AboutActivity::class.java)).setup().get()
        val text = about.findViewById<TextView>(R.id.page_title).text.toString()
        // The page title is also the assertion message, so a failure shows it.
        assertTrue(text, "Version 4.6.35" in text)
    }
}
