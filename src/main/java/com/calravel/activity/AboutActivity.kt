package com.calravel.activity

import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity

class AboutActivity : TitledPageActivity(R.string.page_about)
