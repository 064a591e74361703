package com.velvovik.testsuit

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * A page of the test suite: its layout, and the title of its tab. It is also its tab's listener,
 * shown in the screen's content while its tab is selected.
 */
abstract class BaseTestFragment(val title: String, layoutId: Int) : Fragment(layoutId),
    ActionBar.TabListener {

    override fun onTabSelected(tab: ActionBar.Tab, ft: FragmentTransaction) {
        // The page fills the screen's content while its tab is selected.
        ft.replace(android.R.id.content, this)
    }

    override fun onTabUnselected(tab: ActionBar.Tab, ft: FragmentTransaction) {
        // Taken out when another tab is selected.
        ft.remove(this)
    }

    override fun onTabReselected(tab: ActionBar.Tab, ft: FragmentTransaction) {}
}
