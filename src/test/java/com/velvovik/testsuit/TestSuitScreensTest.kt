/*
 * Opens the SDK's test-suite screens from a test-mode manager configured with two FakeNet
 * waterfall units, then inspects them. The newer screen is built from the intent that
 * TestSuit.open started and is checked for its tabs, the CAS id label, the debug switch and the
 * Inter tab's unit list, whose row status changes once an interstitial loads. The older screen is
 * opened the same way and checked for its pages, tabs, banner and the manager TestSuit holds.
 * CAS.settings is global, so the values changed here are put back after each test.
 */
package com.velvovik.testsuit

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.material.tabs.TabLayout
import com.velvovik.testing.SdkTestSupport.idle
import com.velvovik.testing.SdkTestSupport.setMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.cleversolutions.ads.testsuit.CASTestActivity as OldTestActivity

@RunWith(RobolectricTestRunner::class)
class TestSuitScreensTest {
    private lateinit var activity: Activity
    private lateinit var manager: MediationManager

    @Before
    fun setUp() {
        // Set before the manager is built so that this initialization uses it; tearDown restores
        // 3.
        CAS.settings.loadingMode = 5
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setMetaData("testMediationData" to """{"providers":[{"net":"FakeNet","label":"a","settings":"{}"},""" +
                """{"net":"FakeNet","label":"b","settings":"{}"}]}""")
        manager = CAS.buildManager().withCasId("suite").withTestAdMode(true).initialize(activity)
        idle()
    }

    @After
    fun tearDown() {
        CAS.settings.loadingMode = 3
        CAS.settings.debugMode = false
    }

    @Test
    fun testSuiteTabsSettingsAndLiveUnits() {
        TestSuit.open(activity, manager)
        // Robolectric does not launch started activities, so the intent is taken and the screen is
        // built from it by hand.
        val intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(CASTestActivity::class.java, intent).setup().get()
        val bar = screen.supportActionBar!!
        @Suppress("DEPRECATION")
        assertEquals(listOf("General", "Banner", "Inter", "Reward"), (0 until bar.tabCount).map { bar.getTabAt(it)!!.text })

        idle()
        assertEquals("suite", screen.findViewById<TextView>(R.id.labelCASID)!!.text)
        screen.findViewById<SwitchCompat>(R.id.switchDebugMode)!!.performClick()
        assertTrue(CAS.settings.debugMode)

        @Suppress("DEPRECATION")
        bar.selectTab(bar.getTabAt(2))
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.unitList)!!
        // The RecyclerView creates view holders only on layout, so it is measured and laid out
        // before rows are looked up.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Headers and the two waterfall units
        assertEquals(4, list.adapter!!.itemCount)
        fun status(row: Int) = list.findViewHolderForAdapterPosition(row)!!.itemView
            .findViewById<TextView>(R.id.unitStatus)!!.text.toString()
        assertEquals("Not created", status(2))

        manager.loadInterstitial()
        idle()
        // Laying out again rebinds the rows, so the status text reflects the load.
        list.layout(0, 0, 1000, 2000)
        assertEquals("Loaded", status(2))
    }

    @Test
    fun olderScreenPagesAndBanner() {
        OldTestActivity.openDebugger(activity, manager)
        val intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(OldTestActivity::class.java, intent).setup().get()
        idle()
        assertEquals(4, screen.findViewById<ViewPager>(R.id.view_pager)!!.adapter!!.count)
        assertEquals(4, screen.findViewById<TabLayout>(R.id.tabs)!!.tabCount)
        assertEquals(AdSize.BANNER, OldTestActivity.bannerSize)
        assertTrue(screen.findViewById<CASBannerView>(R.id.bannerView) != null)
        assertEquals(manager, TestSuit.manager)
    }
}
