package com.calravel.pma.feature.main.view.ondemand

import com.calravel.R
import com.calravel.pma.common.page.TitledPageFragment

class OnDemandFragment : TitledPageFragment(R.string.page_on_demand)
