package com.calravel.news

import com.calravel.R
import com.calravel.pma.common.page.TitledPageFragment

class NewsFragment : TitledPageFragment(R.string.page_news)
