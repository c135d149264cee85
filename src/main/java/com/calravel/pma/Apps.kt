/*
 * Gives any Context the App object via its application context.
 */
package com.calravel.pma

import android.content.Context

import com.calravel.App

/**
 * Throws ClassCastException when the application context is not an App.
 */
val Context.application: App
    get() = applicationContext as App
