package com.calravel.pma.feature.main.view

import com.calravel.R
import com.calravel.pma.common.page.TitledPageFragment

class AccountSettingsFragment : TitledPageFragment(R.string.page_account_settings)
