/*
 * Declares the help page as a titled page with the help title and nothing more.
 */
package com.calravel.activity

import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity

class HelpActivity : TitledPageActivity(R.string.page_help)
