package com.calravel.pma.feature.tutorial.view

import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity

class TutorialActivity : TitledPageActivity(R.string.page_tutorial)
