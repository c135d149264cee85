package com.calravel.pma.core.navigation

/**
 * A request to go somewhere in the app; the Router hands it to the current navigator.
 */
interface NavigationRequest
