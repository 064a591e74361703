/*
 * Hosts the test suite in an empty FrameLayout and gives the support action bar to an
 * ActionBarScrollController, which builds the tabs; barController gives read access to that
 * controller.
 */
package com.velvovik.testsuit

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

class CASTestActivity : AppCompatActivity() {

    private var tabController: ActionBarScrollController? = null

    val barController: ActionBarScrollController?
        get() = tabController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        @Suppress("DEPRECATION")
        supportActionBar?.let {
            // The controller stays null if the activity has no action bar.
            tabController = ActionBarScrollController(it)
        }
    }

    /**
     * Every menu item, including the Up arrow, closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
