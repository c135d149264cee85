package com.calravel.pma.feature.main.presenter

import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import com.calravel.pma.BUNDLE_KEY_LAUNCH_ARGS
import javax.inject.Inject

/** A view model's launch arguments. */
interface WithProvidedArguments<T> {
    /**
     * Read once, when the provider is made.
     */
    val arguments: T
}

/** The launch arguments of the screen a view model belongs to, read from its saved state. */
class ArgumentsProvider<T : Parcelable> @Inject constructor(savedStateHandle: SavedStateHandle) : WithProvidedArguments<T> {
    /**
     * Launch arguments missing from the saved state throw IllegalStateException as soon as the
     * view model is built.
     */
    override val arguments: T = checkNotNull(savedStateHandle[BUNDLE_KEY_LAUNCH_ARGS]) { "no launch arguments" }
}
