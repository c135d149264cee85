package com.calravel.activity

import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity

/** Station selection, opened when no brand station is set. */
class AddStationActivity : TitledPageActivity(R.string.page_add_station)
