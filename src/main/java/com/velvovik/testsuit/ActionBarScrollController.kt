/*
 * Sets up an action bar with four test tabs and hides or shows it as a RecyclerView scrolls. The
 * constructor switches the bar to tab navigation and adds the General, Banner, Inter and Reward
 * tabs. Both scroll callbacks share scrollState, scrolled and barVisible, so the bar moves only
 * during finger drags, plus one case that brings it back at the top of the list.
 */
package com.velvovik.testsuit

import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING
import com.cleversolutions.ads.AdType

class ActionBarScrollController(private val actionBar: ActionBar) : RecyclerView.OnScrollListener() {

    init {
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.navigationMode = android.app.ActionBar.NAVIGATION_MODE_TABS
        actionBar.addTab(
            actionBar.newTab()
                .setText("General")
                .setTabListener(GeneralTestFragment())
        )
        actionBar.addTab(
            actionBar.newTab()
                .setText("Banner")
                .setTabListener(AdTypeTestFragment(AdType.Banner))
        )
        actionBar.addTab(
            actionBar.newTab()
                .setText("Inter")
                .setTabListener(AdTypeTestFragment(AdType.Interstitial))
        )
        actionBar.addTab(
            actionBar.newTab()
                .setText("Reward")
                .setTabListener(AdTypeTestFragment(AdType.Rewarded))
        )
    }

    /**
     * State from the previous onScrollStateChanged call, which onScrolled reads to act only while
     * a drag is in progress.
     */
    private var scrollState = SCROLL_STATE_IDLE
    /**
     * Cleared when a drag starts and set by every onScrolled call, so it records whether anything
     * moved since then.
     */
    private var scrolled = false
    private var barVisible = true

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Otherwise the hidden bar is shown again only when a settle ends in idle with no movement
        // since the drag began and the list cannot scroll further up.
        if (newState == SCROLL_STATE_DRAGGING) {
            scrolled = false
        } else if (!barVisible && !scrolled && newState == SCROLL_STATE_IDLE
            && scrollState == SCROLL_STATE_SETTLING && !recyclerView.canScrollVertically(-1)
        ) {
            barVisible = true
            actionBar.show()
        }

        // Stored after the checks so the branch above compares against the previous state.
        scrollState = newState
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        scrolled = true
        // Prevent accidental scroll
        if (scrollState != SCROLL_STATE_DRAGGING) {
            return
        }
        // A single callback must move more than 30 pixels to toggle the bar, so small jitters
        // leave it alone, and barVisible stops repeated hide or show calls.
        if (barVisible && dy > 30) {
            barVisible = false
            actionBar.hide()
        } else if (!barVisible && dy < -30) {
            barVisible = true
            actionBar.show()
        }
    }
}
