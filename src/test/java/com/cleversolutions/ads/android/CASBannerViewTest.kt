/*
 * Runs CASBannerView under Robolectric against a test-mode MediationManager whose waterfall comes
 * from the "testMediationData" metadata, with FakeNetAdapter or the last page ad filling it. A
 * listener turns each banner callback into a string in events, so every test asserts the exact
 * order of load, presentation, failure and click. Each test builds the manager first through
 * manager(), then the view through banner(), then calls loadNextAd and runs the main looper with
 * idle before it asserts. FakeNetAdapter.bannerLoads is a companion counter shared by all tests,
 * so setUp resets it before each one.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.cleversolutions.adapters.FakeNetAdapter
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.velvovik.sdk.android.R
import com.velvovik.testing.SdkTestSupport.idle
import com.velvovik.testing.SdkTestSupport.setMetaData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CASBannerViewTest {
    private lateinit var activity: Activity
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in each test.
     */
    private val events = ArrayList<String>()
    private val listener = object : AdViewListener {
        override fun onAdViewLoaded(view: CASBannerView) {
            events.add("loaded")
        }
        override fun onAdViewFailed(view: CASBannerView, error: AdError) {
            events.add("failed ${error.code}")
        }
        override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
            events.add("presented ${info.network}")
        }
        override fun onAdViewClicked(view: CASBannerView) {
            events.add("clicked")
        }
    }

    @Before
    fun setUp() {
        // The counter numbers the banner texts; resetting it here makes the first load in a test
        // read "#1".
        FakeNetAdapter.bannerLoads = 0
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun manager(id: String, providers: String): MediationManager {
        // The metadata is written before buildManager, so initialize reads this providers list as
        // the waterfall.
        setMetaData("testMediationData" to """{"providers":[$providers]}""")
        val manager = CAS.buildManager().withCasId(id).withTestAdMode(true).initialize(activity)
        // Initialization finishes on the main looper, so it is run here before the manager is
        // handed back.
        idle()
        // With no content, an empty waterfall does not fall back to the last page ad; the last
        // page test sets it again after this call.
        manager.lastPageAdContent = null
        return manager
    }

    private fun banner(manager: MediationManager, size: AdSize) =
        CASBannerView(activity, manager).also {
            // Autoload is off, so loads start only from the test's own loadNextAd calls.
            it.isAutoloadEnabled = false
            it.size = size
            it.adListener = listener
            // The view goes on screen before loading, as the tests assert on its children and its
            // measured size.
            activity.setContentView(it)
        }

    @Test
    fun bannerLoadsShowsAndRefreshes() {
        val manager = manager("banner", """{"net":"FakeNet","label":"b","settings":"{}"}""")
        val view = banner(manager, AdSize.BANNER)
        view.loadNextAd()
        idle()
        assertEquals(listOf("loaded", "presented FakeNet"), events)
        // bannerLoads is pre-incremented from 0, so the first load's text is the label "b" with
        // "#1".
        assertEquals("b #1", (view.getChildAt(0) as TextView).text)
        // A measure spec of 0 is UNSPECIFIED in both directions, so the height comes from the
        // banner size alone.
        view.measure(0, 0)
        assertEquals(AdSize.BANNER.heightPixels(activity), view.measuredHeight)

        // After the refresh interval a new ad takes the place of the shown one
        var seconds = 0
        // Advances the main clock one second at a time until two more events arrive, giving up at
        // five seconds past the refresh interval so a missing refresh ends the loop.
        while (events.size < 4 && seconds < CAS.settings.bannerRefreshInterval + 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            idle(2)
            seconds++
        }
        // The refresh must not come before the interval has passed.
        assertTrue(seconds >= CAS.settings.bannerRefreshInterval)
        assertEquals(listOf("loaded", "presented FakeNet", "loaded", "presented FakeNet"), events)
        assertEquals("b #2", (view.getChildAt(0) as TextView).text)

        // A new size drops the ad with error 1001
        events.clear()
        // Setting a size that differs from the loaded one removes the view's ad and reports
        // failure code 1001 to the listener.
        view.size = AdSize.LEADERBOARD
        idle()
        assertEquals(listOf("failed 1001"), events)
        assertEquals(0, view.childCount)
    }

    @Test
    fun sizeFromLayoutAttribute() {
        // The bannerSize attribute is read in the attribute-set constructor; no manager is
        // involved.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.bannerSize, "MediumRectangle").build()
        assertEquals(AdSize.MEDIUM_RECTANGLE, CASBannerView(activity, attrs).size)
    }

    @Test
    fun lastPageBannerWhenNoNetworkHasAnAd() {
        // An empty providers list leaves no network able to fill, so only the last page content
        // can load.
        val manager = manager("bannerlastpage", "")
        manager.lastPageAdContent = LastPageAdContent("Our app", "Try it", "https://example.com")
        val view = banner(manager, AdSize.BANNER)
        view.loadNextAd()
        idle()
        // The last page ad reports its network as "LastPage".
        assertEquals(listOf("loaded", "presented LastPage"), events)
        val page = view.getChildAt(0) as android.view.ViewGroup
        assertEquals("Our app", (page.getChildAt(0) as TextView).text)
        // A click on the page view reaches the listener as onAdViewClicked.
        page.performClick()
        idle()
        assertEquals("clicked", events.last())
    }
}
