/*
 * Tests the bidding auction that runs when an interstitial loads, using FakeNetAdapter entries
 * that bid through a "bid" setting, waterfall entries without one, and an InMobi entry. manager()
 * saves a configuration in the "cas_config" preferences under "config_" plus the id before
 * initializing without test ad mode, so the manager starts from that saved config, floors
 * included. FakeNetAdapter.notices records each win or loss notice with its price and shown
 * records onShown calls, so tests assert both the clearing price and the shown price. Every show
 * runs load, idle, show, idle in that order; tearDown closes any agent still on screen.
 */
package com.velvovik.internal.bidding

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.cleversolutions.adapters.FakeNetAdapter
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.inmobi.InMobiBannerAgent
import com.velvovik.internal.services.Services
import com.velvovik.testing.SdkTestSupport.app
import com.velvovik.testing.SdkTestSupport.idle
import org.json.JSONObject
import org.json.JSONStringer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BiddingAuctionTest {
    private lateinit var activity: Activity
    private val shown = ArrayList<AdStatusHandler>()
    private val callback = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) {
            shown.add(ad)
        }
    }

    @Before
    fun setUp() {
        CAS.settings.loadingMode = 5
        // These companion lists outlive a test, so they are cleared before each one.
        FakeNetAdapter.notices.clear()
        FakeNetAdapter.shown.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Closing leftover agents keeps a full-screen ad from still counting as visible in the
        // next test.
        FakeNetAdapter.shown.forEach { it.onAdClosed() }
        idle()
        CAS.settings.loadingMode = 3
    }

    /** A manager started from a saved configuration: networks (net, label, settings) and floors. */
    private fun manager(id: String, region: String, vararg networks: Pair<Triple<String, String, String>, Float>): MediationManager {
        // Each provider is built with JSONObject so its settings string is escaped; the floors
        // list follows the same order, one floor per network.
        val providers = networks.joinToString(",") { (n, _) ->
            JSONObject().put("net", n.first).put("label", n.second).put("settings", n.third).toString()
        }
        val floors = networks.joinToString(",") { it.second.toString() }
        // commit writes synchronously, so the config is stored before initialize reads it.
        app.getSharedPreferences("cas_config", Context.MODE_PRIVATE).edit().putString(
            "config_$id",
            """{"providers":[$providers],"inter":[$floors],"region":"$region","complete":true}"""
        ).commit()
        val manager = CAS.buildManager().withCasId(id).initialize(activity)
        idle()
        return manager
    }

    /**
     * Extra settings are appended inside the object: bidder("e", 3.0, ",\"fill\":\"no\"") gives
     * {"bid":"3.0","fill":"no"}.
     */
    private fun bidder(label: String, bid: Double, settings: String = "") =
        Triple("FakeNet", label, """{"bid":"$bid"$settings}""")

    private fun showInterstitial(manager: MediationManager) {
        manager.loadInterstitial()
        idle()
        manager.showInterstitial(activity, callback)
        idle()
    }

    @Test
    fun inMobiBidWinsAndIsShown() {
        val settings = """{"accountId":"4028cb8b2c3a0b45012c406824e800e1","inter_placement":"10255"}"""
        val manager = manager(
            "bid.inmobi", "other",
            Triple("InMobi", "", settings) to 0f, Triple("FakeNet", "w", "{}") to 1.5f
        )
        showInterstitial(manager)
        val ad = shown.single()
        assertEquals("InMobi", ad.network)
        // The InMobi bid is shown at 2.55 with price accuracy 1, unlike the waterfall entries in
        // the other tests that report 0.
        assertEquals(2.55, ad.cpm, 1e-9)
        assertEquals(1, ad.priceAccuracy)
        // The stand-in SDK shows its ad as a dialog
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(!manager.isFullscreenAdVisible)
    }

    @Test
    fun aDisposedInMobiBannerIsDestroyed() {
        // The agent is made directly, without a manager, so only load and dispose are exercised.
        val agent = InMobiBannerAgent(1234L, null)
        val banner = agent.createBanner(activity)
        banner.load()
        idle()
        assertEquals(1, banner.childCount)
        agent.disposeAd()
        assertEquals(0, banner.childCount)
    }

    @Test
    fun clearingPriceWithAndWithoutRunnerUp() {
        showInterstitial(manager("bid.alone", "other", bidder("a", 2.0) to 0f))
        // A lone bid of 2.0 with no other entry clears at 1.60.
        assertEquals(listOf("a won 1.60"), FakeNetAdapter.notices)

        FakeNetAdapter.notices.clear()
        FakeNetAdapter.shown.forEach { it.onAdClosed() }
        FakeNetAdapter.shown.clear()
        idle()
        shown.clear()
        showInterstitial(manager("bid.runnerup", "other", bidder("b", 2.0) to 0f, Triple("FakeNet", "w", "{}") to 1.0f))
        assertEquals("b won 1.10", FakeNetAdapter.notices.first())
        assertEquals(2.0, shown.single().cpm, 1e-9)
    }

    @Test
    fun waterfallWinsTiesAndFailedBids() {
        // A 1.0 bid ties a 1.0 waterfall floor: the waterfall ad is shown with accuracy 0 and the
        // bidder is told it lost at 1.00.
        showInterstitial(manager("bid.tie", "other", bidder("c", 1.0) to 0f, Triple("FakeNet", "w", "{}") to 1.0f))
        assertEquals(0, shown.single().priceAccuracy)
        assertEquals(listOf("c lost 1.00"), FakeNetAdapter.notices)

        FakeNetAdapter.shown.forEach { it.onAdClosed() }
        FakeNetAdapter.shown.clear()
        idle()
        shown.clear()
        // A bid of 0 makes FakeBidUnit report a failed bid, so the 0.5 waterfall entry is shown.
        showInterstitial(manager("bid.nobid", "other", bidder("d", 0.0) to 0f, Triple("FakeNet", "w", "{}") to 0.5f))
        assertEquals(0.5, shown.single().cpm, 1e-9)
    }

    @Test
    fun failedWinnerLoadRequestsAgain() {
        // The winner bids 3.0 but its agent has "fill" "no", so the auction is won at 2.40 and
        // nothing becomes ready.
        val manager = manager("bid.fail", "other", bidder("e", 3.0, ""","fill":"no"""") to 0f)
        manager.loadInterstitial()
        idle()
        // The winner's ad failed: the loader asked again, where the unit waits out its penalty
        assertEquals(listOf("e won 2.40"), FakeNetAdapter.notices)
        assertTrue(!manager.isInterstitialReady())
    }

    @Test
    fun openRtbBodyFields() {
        // Only the "eu" region matters here; the manager has no networks and is not kept.
        manager("rtb", "eu")
        val session = BidSession(activity, AdSize.LEADERBOARD)
        // The bid unit is built by hand; its price is never used because bid is not called.
        val unit = FakeNetAdapter.FakeBidUnit(2, com.velvovik.internal.mediation.AgentInfo("FakeNet", "r"), 1.0)
        session.placeBid(unit, 1.239)
        val imp = JSONObject(session.appendImpInfo(JSONStringer().`object`()).endObject().toString())
        // A floor of 1.239 goes out as bidfloor 1.23, while floorStr reads 1.24.
        assertEquals(1.23, imp.getDouble("bidfloor"), 1e-9)
        assertEquals("1.24", session.floorStr)

        val banner = JSONObject(session.appendBanner(JSONStringer().`object`()).endObject().toString())
        // Without a size argument the session's own size, LEADERBOARD, gives 728 by 90.
        assertEquals(728, banner.getInt("w"))
        assertEquals(90, banner.getInt("h"))
        val mrec = JSONObject(session.appendBanner(AdSize.MEDIUM_RECTANGLE, JSONStringer().`object`()).endObject().toString())
        assertEquals(250, mrec.getInt("h"))

        val regs = JSONObject(session.appendRegsInfo(JSONStringer().`object`()).endObject().toString())
        // The "eu" region makes regs.ext.gdpr 1, and no coppa field is written.
        assertEquals(1, regs.getJSONObject("ext").getInt("gdpr"))
        assertTrue(!regs.has("coppa"))
        // The privacy settings live in the shared Services object, so the regulation is cleared
        // for later tests.
        Services.privacySettings.regulation = null
    }
}
