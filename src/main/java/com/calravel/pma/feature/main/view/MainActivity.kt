/*
 * Runs the app's main screen: a left navigation drawer, a toolbar and a player bar, with pages
 * switched through an AppNavigator. onCreate builds the views and wires the drawer toggle. It then
 * shows one-off dialogs and subscribes to the view model's prompts, including the notification
 * permission request on API 33 and up. Each navigation passes through the navigator subclass,
 * which clears the toolbar's custom view and notifies NavigationIssue, and that class swaps the
 * home icon between menu and back for a fixed set of subscreens. Back presses go to
 * NavigationIssue first, then the drawer, then a double-press exit on LiveFragment.
 */
package com.calravel.pma.feature.main.view

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.calravel.App
import com.calravel.R
import com.calravel.commons.extension.android.content.res.Res
import com.calravel.commons.funx.Funx
import com.calravel.databinding.ActivityMainBinding
import com.calravel.model.StationUtils
import com.calravel.pma.core.navigation.AppNavigator
import com.calravel.pma.core.navigation.NavUtils
import com.calravel.pma.core.navigation.NavigationHandler
import com.calravel.pma.core.navigation.NavigationRequest
import com.calravel.pma.core.navigation.NavigationRequests
import com.calravel.pma.core.navigation.PmaMainNavigator
import com.calravel.pma.feature.favorites.view.FavoriteSettingFragment
import com.calravel.pma.feature.helpandsupport.view.HelpAndSupportFragment
import com.calravel.pma.feature.main.presenter.MainActivityViewModel
import com.calravel.pma.feature.main.view.live.LiveFragment
import com.calravel.pma.feature.messaging.view.TopicListFragment
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.pma.feature.tutorial.interactor.ShouldShowTutorialUseCase
import com.calravel.pma.feature.tutorial.view.TutorialActivity
import com.calravel.pra.app.notifications.NotificationSettings
import com.calravel.pra.migration.app.MigrationHelper
import com.calravel.rbm.impl.TimeUtils
import com.calravel.utils.DialogUtils
import com.calravel.utils.UpdateChecker
import dagger.hilt.android.AndroidEntryPoint
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Optional

@AndroidEntryPoint(BaseActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val vm by viewModels<MainActivityViewModel>()

    /**
     * Set in onCreate only once the base class has not finished the activity; every later vb!!
     * relies on that having happened.
     */
    private var vb: ActivityMainBinding? = null
    /**
     * Created in onCreate; onPostCreate, onConfigurationChanged and NavigationIssue dereference it
     * with !!, so they need onCreate to have run past the early return.
     */
    internal var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * The home button's action, run by onOptionsItemSelected; NavigationIssue switches it between
     * toggleMenu and onBackPressed together with the icon.
     */
    var onNavigationIconClickListener: Runnable? = null

    /** The player bar under the pages. */
    var playerControl: PlayerControlHelper? = null
        private set

    /**
     * After the normal navigation, a fragment-class request removes any custom toolbar view, and
     * every request is passed to navigationIssue so the home icon can change.
     */
    private val navigator: AppNavigator = object : PmaMainNavigator(this@MainActivity) {
        override fun navigate(
            request: NavigationRequest,
            handlers: Map<Class<out NavigationRequest>, NavigationHandler<*>>
        ) {
            super.navigate(request, handlers)
            if (request is NavigationRequests.ByFragmentClass) {
                setToolbarCustomView(null, null)
            }
            navigationIssue.onNavigation(request)
        }
    }
    val navigationIssue = NavigationIssue()

    /**
     * Set by the first back press on LiveFragment; cleared after 2000 ms, on resume, or when the
     * second press exits.
     */
    private var waitingForSecondBackPress = false


    override fun onCreate(savedInstanceState: Bundle?) {
        setChildSecurityCheckEnabled(false)
        super.onCreate(savedInstanceState)
        // If the base onCreate already finished the activity, none of the views, listeners or
        // observers are set up.
        if (isFinishing) return

        vb = ActivityMainBinding.inflate(layoutInflater)
        setContentView(vb!!.root)
        playerControl = PlayerControlHelper(this, findViewById(R.id.playerControl))
        setSupportActionBar(vb!!.toolbarRoot.toolbar)

        vb!!.drawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.LEFT)

        // Ties the navigation drawer into the actionbar.
        mDrawerToggle = object : ActionBarDrawerToggle(
                this, vb!!.drawerLayout,
                R.string.ab_navigation_menu_open_cd, R.string.ab_navigation_menu_open_cd) {


            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                // Any drag above zero marks the navigator EXPANDED before the drawer is fully
                // open, so a partial slide already counts.
                if (slideOffset > 0) navigator.setNavigationState(AppNavigator.NavState.EXPANDED)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                navigator.currentPage.onDrawerExpanded()
            }

            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                navigator.currentPage.onDrawerCollapsed()
            }
        }
        vb!!.drawerLayout.addDrawerListener(mDrawerToggle!!)

        // With the built-in indicator off, the toggle shows the custom drawable from
        // setHomeAsUpIndicator and home clicks reach onOptionsItemSelected instead of toggling the
        // drawer by themselves.
        mDrawerToggle!!.isDrawerIndicatorEnabled = false
        onNavigationIconClickListener = Runnable { toggleMenu() }
        mDrawerToggle!!.setHomeAsUpIndicator(navIcon)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setHomeActionContentDescription(R.string.ab_navigation_menu_open_cd)

        // The flag is cleared right after the dialog is shown, so the notice appears once per
        // change.
        if (StationUtils.isStreamsChanged) {
            DialogUtils.showInfoDialog(this@MainActivity, getString(R.string.streams_updated))
            StationUtils.isStreamsChanged = false
        }

        //check new version
        UpdateChecker(packageName, this@MainActivity).checkVersion()

        // The rate-app flow runs only when this boolean resource is true.
        if (resources.getBoolean(R.bool.rateApp)) validateRateAppDialog()
        MigrationHelper.check(this@MainActivity)

        setNavigator(navigator)

        vm.showFcmTopicChangedDialog.observe(this, {showFcmTopicChangedDialog()})
        vm.showPbsExpirationPrompt.observe(this, ::showPbsExpirationPrompt)
        vm.showNotificationSettingsPrompt.observe(this, { showNotificationSettingsPrompt() })
        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the activity is started; the grant result goes straight back to the
        // view model.
        requestPermissionLauncher = (registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) vm.onUserAcceptsNotificationPermission()
            else vm.onUserDeniesNotificationPermission()
        })
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices ignore
        // this event.
        vm.requestNotificationPermissions.observe(this, {
            if (Build.VERSION.SDK_INT >= 33) requestNotificationPermissionApi33()
        })
    }

    private fun requestNotificationPermissionApi33() {
        // The system request is launched only while the permission is not yet granted, and the
        // answer arrives in the callback registered in onCreate.
        if (ContextCompat.checkSelfPermission(this@MainActivity, POST_NOTIFICATIONS) != PERMISSION_GRANTED) {
            // todo show explicit rationale dialog
            if (shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)) {
                requestPermissionLauncher.launch(POST_NOTIFICATIONS);
            } else {
                requestPermissionLauncher.launch(POST_NOTIFICATIONS); // directly request permission
            }
        }
    }

    /**
     * The positive button opens the topic list through the app router; the negative button only
     * dismisses.
     */
    private fun showFcmTopicChangedDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.messaging_service_topics_changed)
                .setPositiveButton(R.string.messaging_service_settings_dlg_button)
                { _, _ -> openTopicSetting() }
                .setNegativeButton(R.string.rate_app_select_not_now, null)
                .show()
    }

    private fun openTopicSetting() {
        App.ctx()!!.navigation.router.navigate(TopicListFragment::class.java)
    }

    private fun showPbsExpirationPrompt(time: ZonedDateTime) {
        // Only the date is shown, in the default locale's long style; the time of day is dropped.
        val formattedTime = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(time)
        val model = model
        // The renewal URL comes from the current or main station; when it is null the dialog
        // offers only Cancel.
        val url = NavUtils.getCurrentOrMainStationProp(model) { station -> station.renewalUrl }
        androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.pbs_mvault_expiration, formattedTime))
                .setNegativeButton(android.R.string.cancel, null)
                .apply { if (url != null) setPositiveButton("Renew") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
                .show()
    }

    private fun showNotificationSettingsPrompt() { NotificationSettings.promptUserToChangeNotificationSettings(this) }

    /**
     * Loaded on first read and cached in the backing field, tinted with the navigation icon color
     * by multiplication.
     */
    var navIcon: Drawable? = null
        get() {
            if (field != null) return field
            field = resources.getDrawable(R.drawable.ic_action_menu, theme)
            field!!.setColorFilter(
                    resources.getColor(R.color.actionbar_icons_navigation), PorterDuff.Mode.MULTIPLY)
            return field
        }
        private set

    var backIcon: Drawable? = null
        get() {
            if (field != null) return field
            // mutate() gives this drawable its own state, so the tint stays off other drawables
            // loaded from the same resource.
            field = resources.getDrawable(R.drawable.abc_ic_ab_back_material, theme)
            field!!.mutate().setColorFilter(
                    resources.getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY)
            return field
        }
        private set

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle!!.syncState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent delivered to the running activity gets the same starter-data handling as
        // the launch intent.
        handleStartingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        waitingForSecondBackPress = false
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Checked on every fragment resume; when true the tutorial is started on top of this
        // screen.
        val shouldShow = ShouldShowTutorialUseCase()
        if (shouldShow) {
            val intent = Intent(this@MainActivity, TutorialActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResumePostCreate() {
        super.onResumePostCreate()
        handleStartingIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toggle must see configuration changes to keep its indicator in step with the new
        // configuration.
        mDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The home item is always reported as handled, even when no listener is set.
        return if (itemId == android.R.id.home) {
            if (onNavigationIconClickListener != null) {
                onNavigationIconClickListener!!.run()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * The first child of the toolbar root is kept and index 1 is the single custom-view slot. For
     * example, with two children the old view at index 1 is removed before the new one is added,
     * and passing null only clears the slot.
     */
    fun setToolbarCustomView(view: View?, layoutParams: FrameLayout.LayoutParams?) {
        val frameLayout = vb!!.toolbarRoot.root
        if (frameLayout.childCount > 1) {
            frameLayout.removeViewAt(1)
        }
        if (view != null) {
            if (layoutParams != null) {
                frameLayout.addView(view, layoutParams)
            } else {
                frameLayout.addView(view)
            }
        }
    }

    /**
     * If the saved version matches the installed versionName, the start-count check runs. If the
     * version is new or not yet saved, it stores the version, resets the counter to 0 and stamps
     * the time, and shows no dialog on that launch.
     */
    private fun validateRateAppDialog() {
        var current_version = ""
        try {
            val pinfo = packageManager.getPackageInfo(packageName, 0)
            current_version = pinfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val saved_version = App.getSettings().appVersion
        if (saved_version.equals(current_version, ignoreCase = true)) {
            showRateAppDialogIfStartsCountIsOk()
        } else {
            App.getSettings().appVersion = current_version
            App.getSettings().rateDialogCounter = 0
            App.getSettings().rateDialogLastShowTime = System.currentTimeMillis()
        }
    }

    /**
     * This is the time-based variant, capped by the same counter. For example, with the counter at
     * 1 and the last show 8 days ago, the counter becomes 2 and the dialog appears; after that the
     * cap blocks it.
     */
    private fun showRateAppDialogIfTimeIsOk() {
        if (App.getSettings().rateDialogCounter >= Companion.RATE_DIALOG_MAX_SHOW_COUNT) return

        val current_time = System.currentTimeMillis()
        val last_time = App.getSettings().rateDialogLastShowTime
        if (current_time - last_time > TimeUtils.days(7)) {
            App.getSettings().rateDialogLastShowTime = System.currentTimeMillis()
            App.getSettings().rateDialogCounter = App.getSettings().rateDialogCounter + 1
            showRateAppDialog()
        }
    }

    /**
     * The starts needed grow with each showing. If the threshold were 10, the counter going 0 to 1
     * needs more than 10 starts, and 1 to 2 needs more than 20. A counter of 2 gives 3, which is
     * above the cap, so the dialog is never shown again.
     */
    private fun showRateAppDialogIfStartsCountIsOk() {
        var counter_value = App.getSettings().rateDialogCounter
        val starts_count = App.getSettings().startsCount
        val starts_threshold = Res.intg(R.integer.rateApp_starts_threshold)
        counter_value++
        if (counter_value <= Companion.RATE_DIALOG_MAX_SHOW_COUNT) {
            if (starts_count > starts_threshold * counter_value) {
                App.getSettings().rateDialogLastShowTime = System.currentTimeMillis()
                App.getSettings().rateDialogCounter = counter_value
                showRateAppDialog()
            }
        }
    }

    /**
     * Not cancelable, so the user must pick a button. "Rate" stops future prompts and opens the
     * store; "Not now" leaves the counter as is, so the next threshold can still trigger.
     */
    private fun showRateAppDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.rate_app_dialog_title))
        builder.setMessage(resources.getString(R.string.rate_app_dialog_description))
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.rate_app_select_rate_app)) { _, _ ->
            disableRateDialog()
            visitGooglePlay()
        }
        builder.setNegativeButton(getString(R.string.rate_app_select_not_now)) { dialog, _ -> dialog.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun disableRateDialog() {
        // Setting the counter to the cap makes both the start-count and the time-based checks stop
        // showing the dialog.
        App.getSettings().rateDialogCounter = Companion.RATE_DIALOG_MAX_SHOW_COUNT
    }

    private fun visitGooglePlay() {
        val app_pkg_name = packageName
        try {
            // If no app handles the market URI, the exception is caught and only its stack trace
            // is printed.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$app_pkg_name")))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun handleStartingIntent(intent: Intent) {
        // getBundleExtra yields null when the extra is absent, and that null is passed on as is.
        val data = intent.getBundleExtra(EXTRA_STARTER_DATA)
        CloudMessagingNotificationHelper.handleStartingOptions(this, data)
    }

    fun showMenu() {
        vb!!.drawerLayout.openDrawer(Gravity.LEFT)
    }

    fun closeMenu() {
        vb!!.drawerLayout.closeDrawer(Gravity.LEFT)
    }

    fun toggleMenu() {
        // isDrawerVisible is true even for a partly open drawer, so a half-open drawer gets closed
        // rather than opened.
        if (vb!!.drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            vb!!.drawerLayout.closeDrawer(Gravity.LEFT)
        } else {
            vb!!.drawerLayout.openDrawer(Gravity.LEFT)
        }
    }

    override fun onBackPressed() {
        // A subscreen back press returns to help and support before the drawer or exit logic is
        // considered.
        if (navigationIssue.onBackPressed()) return
        if (vb!!.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            vb!!.drawerLayout.closeDrawer(Gravity.LEFT)
        } else if (navigator.lastFragmentClass == LiveFragment::class.java) {
            if (waitingForSecondBackPress) {
                waitingForSecondBackPress = false
                // The app is closed before super finishes the activity.
                App.close()
                super.onBackPressed()
            } else {
                waitingForSecondBackPress = true
                // The flag is cleared after 2 seconds, so only a second press inside that window
                // exits.
                Handler().postDelayed({ waitingForSecondBackPress = false }, 2000)
                Toast.makeText(
                        this,
                        R.string.press_back_again_to_exit,
                        Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // From any page other than LiveFragment, back navigates to LiveFragment instead of
            // leaving.
            App.ctx()!!.navigation.router.navigate(LiveFragment::class.java)
        }
    }

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Keeps the home icon and its click action in step with whether the current page is a
     * subscreen.
     */
    inner class NavigationIssue {
        var subscreens: Set<Class<out Fragment>> = getSubScreens()


        // Switches the navigation icon to "back" when one of the subscreens is opened.
        fun onNavigation(request: NavigationRequest) {
            // Yields the fragment class only for fragment-class requests; any other request gives
            // an empty Optional and changes nothing.
            val fragmentClass:Optional<Class<*>> = Funx.match<Class<*>>(request)
                .`is`(NavigationRequests.ByFragmentClass::class.java)
                    .yield { class_ -> class_.fragmentClass }
                    .toJavaOptional()

            // Only subscreen classes switch to the back icon; leaving a subscreen restores the
            // menu icon only through onBackPressed below.
            fragmentClass
                .filter { cls: Class<*> -> subscreens.contains(cls) }
                    .ifPresent {
                    mDrawerToggle!!.setHomeAsUpIndicator(backIcon)
                    onNavigationIconClickListener = Runnable { onBackPressed() }
                }
        }

        // Returns false when the current page is not a subscreen, so the activity's own back
        // handling continues. Otherwise it goes to HelpAndSupportFragment and restores the menu
        // icon and the drawer toggle action.
        fun onBackPressed(): Boolean {
            val currentFragmentClass = navigator.lastFragmentClass
            if (!subscreens.contains(currentFragmentClass)) return false

            val app = App.ctx()!!
            app.navigation.router.navigate(HelpAndSupportFragment::class.java)
            mDrawerToggle!!.setHomeAsUpIndicator(navIcon)
            onNavigationIconClickListener = Runnable { toggleMenu() }
            return true
        }

        private fun getSubScreens(): HashSet<Class<out Fragment>> {
            return hashSetOf(
                FavoriteSettingFragment::class.java,
                TopicListFragment::class.java,
                AccountSettingsFragment::class.java)
        }
    }



    companion object {
        private val TAG = MainActivity::class.java.simpleName
        /**
         * The key under which handleStartingIntent reads the starter bundle from an intent.
         */
        val EXTRA_STARTER_DATA = App.keys.extra("STARTER_DATA")
        /**
         * The cap shared by both rate-dialog checks and by disableRateDialog.
         */
        private const val RATE_DIALOG_MAX_SHOW_COUNT = 2
    }
}
