/*
 * Builds the about page's title text from the app name, a version line and the primary station's
 * name, one per line.
 */
package com.calravel.activity

import android.os.Bundle
import android.widget.TextView
import com.calravel.App
import com.calravel.R
import com.calravel.pma.common.page.TitledPageActivity

/** About: the app's name and version, and the station it is for. */
class AboutActivity : TitledPageActivity(R.string.page_about) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // listOfNotNull drops a null entry, so with no primary station the title is just the name
        // and version lines.
        findViewById<TextView>(R.id.page_title).text = listOfNotNull(
            App.getApplicationName(),
            getString(R.string.about_version, App.getApplicationVersion()),
            App.ctx().model().primaryStation?.name
        ).joinToString("\n")
    }
}
