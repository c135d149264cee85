package com.calravel.pma.feature.favorites.view

import com.calravel.R
import com.calravel.pma.common.page.TitledPageFragment

class FavoriteSettingFragment : TitledPageFragment(R.string.page_favorites)
