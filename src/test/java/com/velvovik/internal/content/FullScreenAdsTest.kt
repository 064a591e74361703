/*
 * Tests loading and showing of interstitial and rewarded ads through a test-mode manager whose
 * waterfall is FakeNetAdapter entries, plus the last page ad, priority levels, penalties for
 * failed networks and show errors. manager() turns (net, label, settings) triples into the
 * "testMediationData" providers list, giving the label "top" level 1. The callback records every
 * event as a string; FakeNetAdapter.shown hands the test the agent on screen so it can click,
 * complete and close it. closeAndReset closes leftover agents and restores the shared CAS.settings
 * values the tests change.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.cleversolutions.adapters.FakeNetAdapter
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.AdErrors
import com.velvovik.internal.lastpagead.LastPageActivity
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.testing.SdkTestSupport.idle
import com.velvovik.testing.SdkTestSupport.setMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FullScreenAdsTest {
    /**
     * A controller rather than an Activity, so showFailures can pause it and the last page test
     * can destroy one.
     */
    private lateinit var screen: ActivityController<Activity>
    private val events = ArrayList<String>()
    private val callback = object : AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) {
            events.add("shown ${ad.network}")
        }
        override fun onAdRevenuePaid(ad: AdStatusHandler) {
            events.add("paid ${ad.cpm}")
        }
        override fun onShowFailed(message: String) {
            events.add("failed $message")
        }
        override fun onClicked() {
            events.add("clicked")
        }
        override fun onComplete() {
            events.add("complete")
        }
        override fun onClosed() {
            events.add("closed")
        }
    }

    @Before
    fun setUp() {
        // The companion lists are shared across tests and are cleared first.
        FakeNetAdapter.shown.clear()
        FakeNetAdapter.requests.clear()
        screen = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun closeAndReset() {
        FakeNetAdapter.shown.forEach { it.onAdClosed() }
        idle()
        CAS.settings.interstitialInterval = 0
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        CAS.settings.loadingMode = 3
    }

    /** A test-ad manager whose waterfall is the given networks (net, label, settings). */
    private fun manager(id: String, vararg networks: Triple<String, String, String>): MediationManager {
        // Settings quotes are escaped because each entry's settings is a JSON string inside the
        // JSON: {"fill":"no"} becomes {\"fill\":\"no\"}.
        val providers = networks.joinToString(",") {
            """{"net":"${it.first}","label":"${it.second}","lvl":${if (it.second == "top") 1 else 0},""" +
                    """"settings":"${it.third.replace("\"", "\\\"")}"}"""
        }
        setMetaData("testMediationData" to """{"providers":[$providers]}""")
        val manager = CAS.buildManager().withCasId(id).withTestAdMode(true).initialize(screen.get())
        idle()
        manager.lastPageAdContent = null
        return manager
    }

    /**
     * "{}" sets neither "fill" nor "rewarded", so the agent loads every ad.
     */
    private fun fake(label: String, settings: String = "{}") = Triple("FakeNet", label, settings)

    @Test
    fun interstitialLoadsAndShows() {
        val manager = manager("inter", fake("a"))
        val loads = ArrayList<String>()
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                loads.add("loaded $type")
            }
            override fun onAdFailedToLoad(type: AdType, error: String?) {
                loads.add("failed $type")
            }
        })
        manager.loadInterstitial()
        idle()
        assertEquals(listOf("loaded Interstitial"), loads)
        assertTrue(manager.isInterstitialReady())

        manager.showInterstitial(screen.get(), callback)
        idle()
        assertTrue(manager.isFullscreenAdVisible)
        // The agent's click and close calls drive the callback events.
        val agent = FakeNetAdapter.shown.single()
        agent.onAdClicked()
        agent.onAdClosed()
        idle()
        // "complete" follows the click although the agent never called onAdCompleted, and paid
        // reports a cpm of 0.001.
        assertEquals(listOf("shown FakeNet", "paid 0.001", "clicked", "complete", "closed"), events)
        assertFalse(manager.isFullscreenAdVisible)
    }

    @Test
    fun rewardedCompletesOrFallsBackToInterstitial() {
        val manager = manager("reward", fake("a"))
        manager.loadRewardedAd()
        idle()
        assertTrue(manager.isRewardedAdReady())
        manager.showRewardedAd(screen.get(), callback)
        idle()
        // For rewarded the test completes the ad itself before closing it.
        FakeNetAdapter.shown.single().apply {
            onAdCompleted()
            onAdClosed()
        }
        idle()
        assertEquals(listOf("shown FakeNet", "paid 0.001", "complete", "closed"), events)

        // No rewarded ad: the loaded interstitial stands in while the setting allows it
        val second = manager("reward2", fake("a", """{"rewarded":"no"}"""))
        events.clear()
        second.loadRewardedAd()
        second.loadInterstitial()
        idle()
        // The loaded interstitial makes the rewarded ad count as ready while the setting allows
        // it; turned off, the show fails with 1001.
        assertTrue(second.isRewardedAdReady())
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        assertFalse(second.isRewardedAdReady())
        second.showRewardedAd(screen.get(), callback)
        idle()
        assertEquals(listOf("failed " + AdErrors.toMessage(1001)), events)
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        second.showRewardedAd(screen.get(), callback)
        idle()
        // With the setting back on, the shown agent is the interstitial one.
        assertEquals(AdType.Interstitial, FakeNetAdapter.shown.last().adType)
    }

    @Test
    fun lastPageAdIsShownWhenNothingIsLoaded() {
        val manager = manager("lastpage")
        manager.lastPageAdContent = com.cleversolutions.ads.LastPageAdContent(
            title = "Our app", contentText = "Try it", destinationURL = "https://example.com/app"
        )
        // With no networks, the last page content alone makes the interstitial ready.
        assertTrue(manager.isInterstitialReady())
        manager.showInterstitial(screen.get(), callback)
        idle()
        val intent = shadowOf(screen.get()).nextStartedActivity
        assertEquals(LastPageActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(LastPageActivity::class.java, intent).setup()
        idle()
        page.get().window.decorView.findViewById<android.view.View>(android.R.id.title)
            .let { assertEquals("Our app", (it as android.widget.TextView).text) }
        (page.get().findViewById<Button>(android.R.id.closeButton)!!.parent as android.view.View).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(page.get()).nextStartedActivity.action)
        page.get().findViewById<Button>(android.R.id.closeButton)!!.performClick()
        assertTrue(page.get().isFinishing)
        // Destroying the page delivers "closed"; the last page ad pays 0.0.
        page.destroy()
        idle()
        assertEquals(listOf("shown LastPage", "paid 0.0", "clicked", "complete", "closed"), events)
    }

    @Test
    fun waterfallPassesOverFailedNetworks() {
        CAS.settings.loadingMode = 5
        val manager = manager(
            "waterfall", fake("empty", """{"fill":"no"}"""), Triple("Ghost", "", "{}"), fake("full")
        )
        manager.loadInterstitial()
        idle()
        val units = (manager as MediationInternalEvents).getData(AdType.Interstitial, false, null)!!
        // A network without an adapter is left out of the waterfall
        assertEquals(listOf("No fill", ""), units.map { it.error })
        // The failed unit has status 3, the code FakeAgent passes with "No fill"; the loaded one
        // has 0.
        assertEquals(listOf(3, 0), units.map { it.statusCode })
        assertTrue(units[1].isAdCached())
        assertEquals(listOf("empty", "full"), FakeNetAdapter.requests)

        // The failed network waits out its penalty: a new request does not ask it again
        manager.loadInterstitial()
        idle()
        assertEquals(listOf("empty", "full"), FakeNetAdapter.requests)

        val refused = manager("initfail", Triple("BrokenNet", "", "{}"))
        refused.loadInterstitial()
        idle()
        val unit = (refused as MediationInternalEvents).getData(AdType.Interstitial, false, null)!!.single()
        // The adapter's refusal message becomes the unit's error.
        assertEquals("Init refused", unit.error)
        assertFalse(refused.isInterstitialReady())
    }

    @Test
    fun priorityLevelThenFloor() {
        CAS.settings.loadingMode = 5
        // Six or more networks run by levels: the level 1 network first; its price then floors
        // the next pass, which ends at the first cheaper network.
        val manager = manager("levels", fake("top"), fake("b"), fake("c"), fake("d"), fake("e"), fake("f"))
        manager.loadInterstitial()
        idle()
        assertEquals(listOf("top"), FakeNetAdapter.requests)
        val units = (manager as MediationInternalEvents).getData(AdType.Interstitial, false, null)!!
        assertEquals(listOf(0, 1, 1, 1, 1, 1), units.map { it.statusCode })
        assertTrue(manager.isInterstitialReady())
    }

    @Test
    fun showFailures() {
        CAS.settings.loadingMode = 5
        val manager = manager("failures", fake("a"))
        // Nothing was loaded, so the show fails with 1001.
        manager.showInterstitial(screen.get(), callback)
        idle()
        assertEquals("failed " + AdErrors.toMessage(1001), events.removeAt(0))

        manager.loadInterstitial()
        idle()
        manager.showInterstitial(screen.get(), callback)
        // The second show comes while the first ad is on screen and fails with 2002.
        manager.showInterstitial(screen.get(), callback)
        idle()
        assertEquals("failed " + AdErrors.toMessage(2002), events.removeAt(0))
        FakeNetAdapter.shown.single().onAdClosed()
        idle()
        events.clear()

        CAS.settings.interstitialInterval = 60
        // An ad closed just before, so with a 60 second interval the show fails with 2001 at once,
        // before any idle.
        manager.showInterstitial(screen.get(), callback)
        assertEquals("failed " + AdErrors.toMessage(2001), events.removeAt(0))
        CAS.settings.interstitialInterval = 0

        // A paused activity makes the show fail with 2003.
        screen.pause()
        manager.showInterstitial(screen.get(), callback)
        idle()
        assertEquals("failed " + AdErrors.toMessage(2003), events.removeAt(0))
    }
}
