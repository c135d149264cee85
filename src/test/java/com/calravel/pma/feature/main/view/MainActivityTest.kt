/*
 * Robolectric tests drive MainActivity against a StubServer that each test instance starts for
 * itself and closes in tearDown. Every test goes through startMain, which passes the app's start
 * gate once via InitialActivity and then builds a fresh MainActivity, destroying the one held in
 * main before it. The helpers idle, settle, page and dialogTexts then read the main looper, the
 * drawer, the fragment in content_frame and the dialogs shown so far. App-wide state such as
 * settings, navigation and the audio service lives on between startMain calls, so the order of
 * steps inside a test matters.
 */
package com.calravel.pma.feature.main.view

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.StartFlow
import com.calravel.activity.InitialActivity
import com.calravel.pma.core.navigation.NavigationDatasource
import com.calravel.pma.feature.helpandsupport.view.HelpAndSupportFragment
import com.calravel.pma.feature.main.presenter.MainActivityViewModel
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.pbs.passport.PbsPassportManagerImpl
import com.calravel.pma.feature.pbs.passport.assembly.PbsManagerModule
import com.calravel.pma.feature.pbs.passport.entity.MembershipInfo
import com.calravel.pma.feature.registration.entity.FormData
import com.calravel.pma.feature.registration.interactor.InteractorImpl
import com.calravel.pma.feature.messaging.view.TopicListFragment
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.player.SbtPlayer
import com.calravel.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, started
     * here at construction.
     */
    private val server = StubServer().start()
    /**
     * Keeps the last built controller so the next startMain can tear it down first; it is null
     * until the first call.
     */
    private var main: ActivityController<MainActivity>? = null

    @After
    fun tearDown() = server.close()

    /** Passes the start gate against the stub server, then opens the main screen. */
    private fun startMain(): MainActivity {
        // The gate is only run when the app-wide initialization has not completed, so a second
        // startMain in the same test skips straight to polling.
        val state = App.ctx().initialization.state
        if (!state.hasComplete()) {
            StartFlow.point(server)
            Robolectric.buildActivity(InitialActivity::class.java).setup()
        }
        // The gate may complete while other work is still posted, so this loop alternates running
        // main-looper tasks with 20 ms real sleeps for up to 20 000 ms; the assert below then
        // fails with a message instead of hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (!state.hasComplete() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("start gate passed", state.hasComplete())
        // The screen before goes away first, as when a new one opens on a device.
        main?.pause()?.stop()?.destroy()
        // setup runs create, start and resume, and idle then runs whatever those steps posted to
        // the main looper.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return main!!.get()
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    /** Lets the drawer's animation finish: nothing draws here, so its scroller is stepped by hand. */
    private fun settle(a: MainActivity) = repeat(60) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16))
        a.findViewById<View>(R.id.drawerLayout).computeScroll()
    }

    /**
     * Returns the class of the fragment now in content_frame; the !! fails the test if the frame
     * is empty.
     */
    private fun page(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.content_frame)!!.javaClass

    /**
     * Collects the message text of every dialog shown so far in the test, skipping dialogs that
     * have no message view.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs()
        .mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }

    @Test
    fun rateDialogCounters() {
        // The stored version differs from the running app, so the next start is expected to reset
        // the counter to 0 and store the current version.
        val s = App.getSettings()
        s.appVersion = "1.0"
        s.rateDialogCounter = 2
        startMain()
        assertEquals("a new version resets the counter", 0, s.rateDialogCounter)
        assertEquals("4.6.35", s.appVersion)
        val rate = App.ctx().getString(R.string.rate_app_dialog_title)
        // With the counter at 0, 11 starts are enough for the rate dialog, and showing it moves
        // the counter to 1.
        s.startsCount = 11
        startMain()
        assertEquals(1, s.rateDialogCounter)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(rate, shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("rating stops the dialog", 2, s.rateDialogCounter)
        // With the counter at 1, the second showing needs twice the starts, so 20 is below it; the
        // count of shown dialogs is taken first and compared after the start.
        s.rateDialogCounter = 1
        s.startsCount = 20
        val shown = ShadowDialog.getShownDialogs().size
        startMain()
        assertEquals("the second time needs twice the starts", shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun back() {
        val a = startMain()
        val drawer = a.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
        fun title() = a.supportActionBar!!.title.toString()
        assertEquals(LiveFragment::class.java, page(a))
        // Topics is reached through the router, which makes it a subscreen of Help & Support
        // rather than a top-level page.
        App.ctx().navigation.router.navigate(TopicListFragment::class.java)
        idle()
        assertEquals(a.getString(R.string.page_topics), title())
        // Back from a subscreen goes to its parent page, not to Live.
        a.onBackPressed(); idle()
        assertEquals("subscreen goes to Help & Support", HelpAndSupportFragment::class.java, page(a))
        assertEquals(a.getString(R.string.menu_help_and_support_title), title())
        // While the drawer is open, back only closes it and leaves the page unchanged.
        a.showMenu(); settle(a)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        a.onBackPressed(); settle(a)
        assertFalse("open drawer closes", drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(HelpAndSupportFragment::class.java, page(a))
        a.onBackPressed(); idle()
        assertEquals("another page goes to Live", LiveFragment::class.java, page(a))
        assertEquals(a.getString(R.string.page_live), title())
        // On Live the first back shows a toast instead of closing; 2100 ms of clock then pass,
        // just over the 2 s window, so the next press counts as a first press again and only the
        // press after it finishes the activity.
        a.onBackPressed()
        assertEquals(a.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100))  // the 2 s window ends
        a.onBackPressed()
        assertFalse("a press after 2 s starts over", a.isFinishing)
        a.onBackPressed()
        assertTrue("a second press within 2 s closes", a.isFinishing)
    }

    @Test
    fun drawerListsTheDatasourceItems() {
        val a = startMain()
        val list = a.findViewById<ExpandableListView>(R.id.menuList)
        val adapter = list.expandableListAdapter
        // The expected titles come from the same datasource the drawer uses: group 0 holds the
        // main items and group 1 the more items.
        val data = NavigationDatasource.forAppMenu(a)
        listOf(data.mainMenuItems, data.moreMenuItems).forEachIndexed { group, items ->
            assertEquals(items.map { it.title.toString() },
                (0 until adapter.getChildrenCount(group)).map {
                    (adapter.getChild(group, it) as com.calravel.pma.core.navigation.MenuItem).title.toString()
                })
        }
        a.showMenu(); settle(a)
        // The packed position of child (1, 0), the first item of the second group, is turned into
        // a flat list position, and clicking it is expected to open Help & Support.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0)
        idle()
        assertEquals(HelpAndSupportFragment::class.java, page(a))
    }

    @Test
    fun drawerFollowsTheLiveProgramName() {
        val a = startMain()
        val line = a.findViewById<TextView>(R.id.nowPlayingTextView)
        // The live page's station, as the player gets it.
        App.getAudioService().setLiveDataAndSwitch(a.model.primaryStation)
        val station = App.getAudioService().station!!.id
        // The feed reports a song as the now-playing producer does.
        fun air(program: String) {
            // The playlist is held by PlaylistDatasource itself rather than by this test, so it is
            // cleared in finally to keep songs from reaching later tests.
            PlaylistDatasource.addSong(station, SongInfo().apply { programName = program; trackName = "Song" })
            idle()
        }
        try {
            // Live playback is ready before the feed has answered: the line is still empty.
            MenuFragmentPlayerListener().onPlayerStateChanged(SbtPlayer.PlaybackState.READY, true)
            idle()
            assertFalse(line.isShown)
            air("Morning Classics")
            assertEquals("Morning Classics", line.text.toString())
            air("Afternoon Jazz")
            assertEquals("Afternoon Jazz", line.text.toString())
            // After stop, a new song no longer shows: the line is hidden even though the feed
            // keeps reporting songs.
            App.getAudioService().stop(); idle()
            air("Evening News")
            assertFalse("nothing plays", line.isShown)
        } finally {
            PlaylistDatasource.getPlaylist(station).clear()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachIconIsAPictureOfItsOwnColour() {
        val a = startMain()
        // Samples the centre pixel; the cast fails if a drawable is not a BitmapDrawable.
        fun centre(d: android.graphics.drawable.Drawable) = (d as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
        val menu = a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).navigationIcon!!
        val icons = listOf(R.drawable.ic_menu_live, R.drawable.ic_menu_on_demand, R.drawable.ic_menu_news,
            R.drawable.ic_menu_help, R.drawable.ic_menu_message_recording, R.drawable.ic_now_playing).map { centre(a.getDrawable(it)!!) }
        // Six icons plus the menu button must give seven distinct centre colours.
        assertEquals("colours of their own", 7, (icons + centre(menu)).toSet().size)
        // The menu button has no text: its picture carries the word, light letters on the shape.
        val bitmap = (menu as BitmapDrawable).bitmap
        // Takes the middle row of the menu bitmap, keeping only pixels that are not fully
        // transparent; two or more colours there mean the letters differ from the shape behind
        // them.
        val row = (0 until bitmap.width).map { bitmap.getPixel(it, bitmap.height / 2) }.filter { Color.alpha(it) > 0 }
        assertTrue("letters on the shape", row.toSet().size >= 2)
    }

    @Test
    fun helpAndSupportShowsItsItemsSubtitlesAndContactsTheStation() {
        val a = startMain()
        App.ctx().navigation.router.navigate(HelpAndSupportFragment::class.java)
        idle()
        // StartFlow.texts gathers the strings shown in the view tree under content_frame.
        val texts = StartFlow.texts(a.findViewById(R.id.content_frame))
        assertTrue(texts.toString(), a.getString(R.string.help_and_support_account_settings_subtitle) in texts)
        // The station's contacts come after the first screen; e-mail needs a registered listener
        InteractorImpl().register().get()
        val list = a.findViewById<ViewGroup>(R.id.content_frame).getChildAt(0) as RecyclerView
        fun row(title: String): View? {
            // Scrolls down 50 px at a time until the title is on screen or the list can scroll no
            // further, then returns the child showing it, or null.
            while (title !in StartFlow.texts(list) && list.canScrollVertically(1)) list.scrollBy(0, 50)
            return (0 until list.childCount).map(list::getChildAt).firstOrNull { title in StartFlow.texts(it) }
        }
        row(a.getString(R.string.help_email_the_station))!!.performClick()
        assertNotNull(row(a.getString(R.string.help_call_the_station)))
        // The e-mail row starts a chooser, and the send intent is the one inside its EXTRA_INTENT,
        // whose recipient list is checked.
        val email = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("listeners@kcrv.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // a web page among the links opens in the app's web screen
        row(a.getString(R.string.help_and_support_privacy_title))!!.performClick()
        assertEquals(WebActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachPromptShowsItsDialog() {
        val a = startMain()
        // ViewModelProvider keyed to the activity returns the same view model instance the
        // activity observes.
        val vm = ViewModelProvider(a)[MainActivityViewModel::class.java]
        // The cast only works because the exposed LiveData is a MutableLiveData underneath; idle
        // then delivers the new value to the activity's observer.
        fun <T> emit(data: LiveData<T>, value: T) {
            (data as MutableLiveData<T>).value = value
            idle()
        }
        emit(vm.showFcmTopicChangedDialog, Unit)
        assertTrue(a.getString(R.string.messaging_service_topics_changed) in dialogTexts())
        emit(vm.showPbsExpirationPrompt, ZonedDateTime.of(2030, 1, 15, 12, 0, 0, 0, ZoneId.of("UTC")))
        // The expiry year is expected in the prompt's message text.
        assertTrue(dialogTexts().any { it.contains("2030") })
        emit(vm.showNotificationSettingsPrompt, Unit)
        assertTrue(a.getString(R.string.notification_settings_prompt) in dialogTexts())
        emit(vm.requestNotificationPermissions, Unit)
        // Only the permission request is checked here, since this prompt shows no dialog.
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(POST_NOTIFICATIONS))
    }

    @Test
    fun membershipIsCheckedWithTheRegisteredEmailAndItsRenewalPrompted() {
        // The route handler runs on the server's thread, so the requested addresses go into a list
        // that is safe to write from another thread.
        val asked = CopyOnWriteArrayList<String>()
        // Expiry is 10 days away with grace running 20 days past it, which falls inside the
        // expiring window checked in membershipExpiringSoonIsPrompted.
        val ends = ZonedDateTime.now(ZoneId.of("UTC")).plusDays(10)
        // Every /api/ request records its email query parameter and gets back one active
        // membership; the !! fails the request if the parameter is missing.
        server.route("/api/") {
            asked += StubServer.query(it)["email"]!!
            val member = """{"status": "On", "start_date": "${ends.minusYears(1)}", "grace_period": "${ends.plusDays(20)}", "expire_date": "$ends"}"""
            StubServer.send(it, 200, """{"objects": [$member]}""".toByteArray())
        }
        // The first start passes the gate before anyone registers; the second start, after
        // registration, is the one expected to check membership and show the prompt.
        startMain()
        InteractorImpl().register(FormData().apply { email = "ann@example.org"; password = "secret" }).get()
        val a = startMain()
        val prompt = StartFlow.await { ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog } as AlertDialog? }
        assertEquals(listOf("ann@example.org"), asked)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(server.baseUrl + "/renew.html", shadowOf(a).nextStartedActivity.dataString)
        val passport = PbsPassportManagerImpl(PbsManagerModule.mvault(a))
        // Access is granted for the member returned by the stub server.
        assertTrue(passport.resolvePassportAccess(true))

        // A station without a renewal URL: the prompt shows, with no Renew
        a.model.primaryStation!!.renewalUrl = null
        (ViewModelProvider(a)[MainActivityViewModel::class.java].showPbsExpirationPrompt as MutableLiveData).value = ends
        idle()
        // With renewalUrl null the prompt still appears, but the positive button is not shown.
        assertFalse((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isShown)

        // With no e-mail there is no membership, and mVault is not asked
        InteractorImpl().register().get()
        // After registering with no form data there is no address to send, so access is refused.
        assertFalse(passport.resolvePassportAccess(true))
        // The list still holds only two requests, both with the registered address, so the check
        // without an address sent none.
        assertEquals(listOf("ann@example.org", "ann@example.org"), asked)
    }

    @Test
    fun membershipExpiringSoonIsPrompted() {
        val now = ZonedDateTime.now()
        // Builds a membership with expiry and grace end given in days from now and a start one
        // year back.
        fun info(status: String, expires: Long, grace: Long) =
            MembershipInfo(status, now.minusYears(1), now.plusDays(grace), now.plusDays(expires))
        // Expiring in 10 days with grace to 20 counts; so does an expiry a day past while grace
        // lasts 5 more days. Expiry 60 days out, grace that ended a day ago, and status Off all
        // give false.
        assertTrue(MainActivityViewModel.isExpiring(info("On", 10, 20), now))
        assertTrue("ended, in grace", MainActivityViewModel.isExpiring(info("On", -1, 5), now))
        assertFalse(MainActivityViewModel.isExpiring(info("On", 60, 70), now))
        assertFalse(MainActivityViewModel.isExpiring(info("On", -10, -1), now))
        assertFalse(MainActivityViewModel.isExpiring(info("Off", 10, 20), now))
    }
}
