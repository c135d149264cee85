package com.calravel.pma.common.arch.presenter

import androidx.lifecycle.ViewModel
import com.calravel.App
import com.calravel.pma.core.navigation.NavigationRequest

/** A view model that sends its navigation requests to the app's router. */
open class BaseViewModel : ViewModel() {
    /**
     * Uses the router the app holds at the moment of the call.
     */
    fun navigate(request: NavigationRequest) = App.ctx().navigation.router.navigate(request)
}
