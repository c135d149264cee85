/*
 * Turns an attempt to swipe past either end of a ViewPager2 into callbacks. onPageSelected records
 * whether the first or last page is current. onPageScrollStateChanged fires the matching abstract
 * hook when a drag ends directly in idle, with no settling state in between.
 */
package com.calravel.pma.feature.tutorial.view

import androidx.viewpager2.widget.ViewPager2

internal abstract class OnUnavailablePageChangeCallback(pageCount: Int) : ViewPager2.OnPageChangeCallback() {

    /**
     * A pageCount of 0 gives -1 here, which no position matches.
     */
    private val finalPageIndex = pageCount - 1

    private var lastScrollState = 0
    private var firstPageVisible = true
    private var finalPageVisible = false

    override fun onPageScrollStateChanged(state: Int) {
        // Only the dragging-to-idle transition counts; the transition through settling is never
        // seen here because lastScrollState is updated on every state.
        if (lastScrollState == ViewPager2.SCROLL_STATE_DRAGGING && state == ViewPager2.SCROLL_STATE_IDLE) {
            // The last page is checked first, so with a single page, where both flags are true,
            // only onAfterLastPage fires.
            if (finalPageVisible) {
                onAfterLastPage()
            } else if (firstPageVisible) {
                onBeforeFirstPage()
            }
        }

        lastScrollState = state
    }

    protected abstract fun onAfterLastPage()

    protected abstract fun onBeforeFirstPage()


    override fun onPageSelected(position: Int) {
        firstPageVisible = (position == 0)
        finalPageVisible = (position == finalPageIndex)
    }
}
