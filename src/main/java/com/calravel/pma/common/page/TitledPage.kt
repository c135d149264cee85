package com.calravel.pma.common.page

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calravel.R

/**
 * A page that shows only its title, in the page and the toolbar, for the screens that later issues fill.
 */
open class TitledPageFragment(@StringRes private val title: Int) : Fragment(R.layout.page_titled) {
    /**
     * The cast holds only while page_titled's root view is a TextView. Hosts without an AppCompat
     * action bar just skip the toolbar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as TextView).setText(title)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(title)
    }
}

open class TitledPageActivity(@StringRes private val title: Int) : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_titled)
        showTitle(getString(title))
    }

    protected fun showTitle(text: CharSequence) {
        // setTitle also shows the text in the action bar when there is one.
        setTitle(text)
        findViewById<TextView>(R.id.page_title).text = text
    }
}
