/*
 * Wraps an existing Fragment as a function returning that same instance.
 */
package com.calravel.pma.feature.main.view

import androidx.fragment.app.Fragment

class AccountSettingsFragmentProvider(private val viewModelsFragment: Fragment) :
    Function0<Fragment> {
    override fun invoke(): Fragment = viewModelsFragment
}
