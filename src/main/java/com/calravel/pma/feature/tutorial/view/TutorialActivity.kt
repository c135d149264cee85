package com.calravel.pma.feature.tutorial.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.calravel.R
import com.calravel.pma.feature.tutorial.interactor.WhenTutorialWatchedUseCase

/**
 * The tutorial: its pages one after another. A tap goes to the next page; swiping past the last
 * page, or a tap on it, ends the tutorial, which is then not shown again.
 */
class TutorialActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        setTitle(R.string.page_tutorial)
        val pager = findViewById<ViewPager2>(R.id.tutorial_pager)
        // The next page is position + 1. A tap on the last page has no next page and ends the
        // tutorial.
        val adapter = TutorialPageAdapter(this) { adapter, position, _ ->
            if (position + 1 < adapter.itemCount) pager.currentItem = position + 1 else finish()
        }
        pager.adapter = adapter
        // Given the page count so it can tell a swipe past the last page. Swiping before the first
        // page does nothing.
        pager.registerOnPageChangeCallback(object : OnUnavailablePageChangeCallback(adapter.itemCount) {
            override fun onAfterLastPage() = finish()
            override fun onBeforeFirstPage() = Unit
        })
    }

    /**
     * Tap and swipe both end through finish, so the watched step runs whichever way the tutorial
     * ends.
     */
    override fun finish() {
        WhenTutorialWatchedUseCase()
        super.finish()
    }
}
