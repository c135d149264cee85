/*
 * Builds intents aimed at activities in the com.calravel.pra.kera package and carries one
 * Parcelable launch argument under a single fixed key, through intent extras and fragment argument
 * bundles. Writers put the value under BUNDLE_KEY_LAUNCH_ARGS; readers take it back with a getter
 * that works on old and new API levels.
 */
package com.calravel.pma

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.calravel.commons.extension.android.os.toIntent

import kotlin.reflect.KClass

const val BUNDLE_KEY_LAUNCH_ARGS = "com.calravel.pra.kera.LAUNCH_ARGS"

/**
 * Turns this bundle into an intent for the activity class inside com.calravel.pra.kera.
 */
fun Bundle.toPmaIntent(componentClass: KClass<out Activity>): Intent =
    toIntent("com.calravel.pra.kera", componentClass.java.name)

/**
 * The extra is added only when launchArgs is non-null.
 */
fun pmaIntent(componentClass: KClass<out Activity>, launchArgs: Parcelable? = null): Intent = Intent()
    .setClassName("com.calravel.pra.kera", componentClass.java.name)
    .apply { if (launchArgs != null) putExtra(BUNDLE_KEY_LAUNCH_ARGS, launchArgs) }

inline fun <reified T : Parcelable> Activity.getLaunchArgs(): T? =
    intent.extras?.getParcelableCompat<T>(BUNDLE_KEY_LAUNCH_ARGS)

inline fun <reified T : Parcelable> Activity.requireLaunchArgs(): T {
    val bundle = intent.extras
    // Throws IllegalStateException when the intent has no extras or no value under the key.
    return checkNotNull(bundle?.getParcelableCompat<T>(BUNDLE_KEY_LAUNCH_ARGS)) { "Activity doesn't have any launching arguments" }
}

/**
 * From API 33 the typed getter is used; below it, the value is cast to T, which throws
 * ClassCastException on a type mismatch.
 */
inline fun <reified T> Bundle.getParcelableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelable(key, T::class.java)
    else @Suppress("DEPRECATION") (getParcelable<Parcelable>(key) as T?)

fun Fragment.getLaunchArgs(): Parcelable? {
    return arguments?.getParcelableCompat<Parcelable>(BUNDLE_KEY_LAUNCH_ARGS)
}

fun Fragment.setLaunchArgs(data: Parcelable?) {
    // Replaces the fragment's whole arguments bundle, so any earlier entries are dropped.
    arguments = bundleOfLaunchArgs(data)
}

/**
 * The key is present even when data is null.
 */
fun bundleOfLaunchArgs(data: Parcelable?) = bundleOf(BUNDLE_KEY_LAUNCH_ARGS to data)
