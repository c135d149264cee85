package com.calravel.pma.feature.main.view.live

import com.calravel.R
import com.calravel.pma.common.page.TitledPageFragment

class LiveFragment : TitledPageFragment(R.string.page_live)
