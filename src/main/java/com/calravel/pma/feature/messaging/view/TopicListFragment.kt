package com.calravel.pma.feature.messaging.view

import com.calravel.R
import com.calravel.pma.common.page.TitledPageFragment

class TopicListFragment : TitledPageFragment(R.string.page_topics)
