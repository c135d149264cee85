package com.calravel.pma.feature.main.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calravel.App
import com.calravel.model.Model
import com.calravel.pma.core.navigation.AppNavigator

/**
 * Base of the app's screens: closes itself on the app's close event, keeps portrait unless the
 * screen allows rotation, holds the navigator while in front, and tells the first resume after
 * creation apart.
 */
open class BaseActivity : AppCompatActivity() {

    /** Whether child security applies to this screen. */
    var childSecurityCheckEnabled: Boolean = true
        /**
         * The renamed setter frees the name setChildSecurityCheckEnabled for the explicit function
         * below. Without it the two JVM signatures clash.
         */
        @JvmName("childSecurityCheckEnabled") set

    /**
     * The explicit setter that Java callers use.
     */
    fun setChildSecurityCheckEnabled(enabled: Boolean) {
        childSecurityCheckEnabled = enabled
    }

    /**
     * Screens override this to allow rotation. Otherwise onCreate locks them to portrait.
     */
    open val isAllowedToRotate: Boolean = false

    val model: Model
        get() = App.ctx().model()

    private var navigator: AppNavigator? = null
    /**
     * The flag is per instance. An activity recreated after a rotation runs onResumePostCreate
     * again.
     */
    private var resumedAfterCreate = false

    /**
     * Registered in onCreate and unregistered in onDestroy, so every live screen closes on the
     * event.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isAllowedToRotate) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        registerLocalReceiver(closeReceiver, IntentFilter(App.CLOSE_APPLICATION_EVENT))
    }

    /**
     * The navigator is set once fragments have resumed, so navigation runs only when fragment
     * transactions can be committed.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        navigator?.let { App.ctx().navigation.navigatorHolder.setNavigator(it) }
    }

    override fun onPostResume() {
        super.onPostResume()
        if (!resumedAfterCreate) {
            resumedAfterCreate = true
            onResumePostCreate()
        }
    }

    override fun onPause() {
        // The navigator is removed before the screen leaves the front, and only by a screen that
        // set one.
        if (navigator != null) App.ctx().navigation.navigatorHolder.removeNavigator()
        super.onPause()
    }

    override fun onDestroy() {
        unregisterLocalReceiver(closeReceiver)
        super.onDestroy()
    }

    /** Runs once, on the first resume after onCreate. */
    open fun onResumePostCreate() {}

    /** A screen under child security was left for content that isn't for children. */
    open fun onViolateChildSecurity() {}

    /** The navigator that carries out the app's navigation while this screen is in front. */
    fun setNavigator(navigator: AppNavigator) {
        // This only stores the navigator. It takes effect at the next onResumeFragments.
        this.navigator = navigator
    }

    fun registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    fun unregisterLocalReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    /** Unregisters a receiver that may not be registered. */
    fun unregisterReceiverSafe(receiver: BroadcastReceiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        try {
            unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "Receiver was not registered: $receiver")
        }
    }

    companion object {
        private const val TAG = "BaseActivity"
    }
}
