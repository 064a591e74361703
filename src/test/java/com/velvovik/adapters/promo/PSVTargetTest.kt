/*
 * Tests the PSVTarget promo network end to end: a StubServer serves files from a temporary folder,
 * and each manager's single PSVTarget entry points its icon, promo image or video at that server.
 * Creatives download on other threads, so await alternates short sleeps with main-looper runs
 * until the expected state appears. Interstitials start InterstitialAdActivity through an intent
 * that the test reads and builds itself; banners put a BannerView into a CASBannerView. Callbacks
 * become strings in events for ordered assertions, and setUp and tearDown set and restore the
 * shared CAS.settings.loadingMode around each test.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.adapters.promo.views.BannerView
import com.velvovik.adapters.promo.views.InterstitialAdActivity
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
import stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PSVTargetTest {
    private lateinit var activity: Activity
    private lateinit var server: StubServer
    private val events = ArrayList<String>()
    private val callback = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) {
            events.add("shown ${ad.network}")
        }
        override fun onShowFailed(message: String) {
            events.add("show failed $message")
        }
        override fun onClicked() {
            events.add("clicked")
        }
        override fun onComplete() {
            events.add("completed")
        }
        override fun onClosed() {
            events.add("closed")
        }
    }

    @Before
    fun setUp() {
        // CAS.settings is shared by every test, so tearDown puts this back to 3.
        CAS.settings.loadingMode = 5
        val folder = Files.createTempDirectory("promo").toFile()
        // Only icon.png and wide.png exist under "promo"; none.mp4 is never written, so a request
        // for it finds nothing.
        File(folder, "promo").mkdirs()
        File(folder, "promo/icon.png").writeBytes(ByteArray(300) { it.toByte() })
        File(folder, "promo/wide.png").writeBytes(ByteArray(900) { it.toByte() })
        // server.url is the base address that the creative settings below point at.
        server = StubServer.start(folder, 0)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
        CAS.settings.loadingMode = 3
    }

    /** A test-ad manager whose config has one PSVTarget entry promoting the app of [alias]. */
    private fun manager(id: String, alias: String, creatives: String): MediationManager {
        // The creatives argument is a JSON fragment spliced into the settings object, for example
        // a "promo" or "video" field.
        val settings = """{"alias":"$alias","name":"Example Game","icon":"${server.url}/promo/icon.png",$creatives}"""
        // The entry's "settings" field holds JSON as a string, so the settings text is quoted and
        // escaped with JSONObject.quote.
        val entry = """{"net":"PSVTarget","label":"$id","settings":${org.json.JSONObject.quote(settings)}}"""
        setMetaData("testMediationData" to """{"providers":[$entry]}""")
        val manager = CAS.buildManager().withCasId(id).withTestAdMode(true).initialize(activity)
        idle()
        manager.lastPageAdContent = null
        return manager
    }

    /** Runs both threads until the downloads on their own threads are done. */
    private fun await(condition: () -> Boolean) {
        // Polls up to 100 times with 20 ms sleeps; on timeout it returns without error, leaving
        // the next assertion to report the failure.
        repeat(100) {
            if (condition()) return
            Thread.sleep(20)
            idle(2)
        }
    }

    @Test
    fun interstitialDownloadsShowsOpensTheStoreAndCloses() {
        // A promo image alone is enough for the interstitial to load.
        val manager = manager("promoInter", "com.example.game", """"promo":"${server.url}/promo/wide.png"""")
        manager.loadInterstitial()
        await { manager.isInterstitialReady() }
        assertTrue(manager.isInterstitialReady())

        manager.showInterstitial(activity, callback)
        idle()
        // The show only records the started intent, so the test builds the ad activity from it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(InterstitialAdActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
        idle()
        // onShown fires once the ad activity is set up.
        assertEquals(listOf("shown PSVTarget"), events)

        // A tap on the creative opens the app's store page
        (screen.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)).performClick()
        idle()
        // The store address carries the alias from the entry's settings as the app id.
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("market://details?id=com.example.game"))

        val close = findButton(screen.window.decorView)
        // The close button starts out disabled; after five seconds of main-looper time a click on
        // it closes the ad.
        assertTrue(!close.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        close.performClick()
        idle()
        // Completion is reported just before close, after the click.
        assertEquals(listOf("shown PSVTarget", "clicked", "completed", "closed"), events)
        assertTrue(screen.isFinishing)
    }

    /**
     * Depth-first search: a child that is neither a Button nor a ViewGroup throws
     * ClassCastException, and a group with no button throws from firstNotNullOf; runCatching turns
     * both into null so the search moves on, but at the top level a missing button throws.
     */
    private fun findButton(view: View): Button = view as? Button
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { findButton(view.getChildAt(it)) }.getOrNull() }

    @Test
    fun bannerShowsTheAppAndOpensItsAddress() {
        val manager = manager("promoBanner", "com.example.racer", """"banner_url":"example.com/racer"""")
        val view = CASBannerView(activity, manager)
        view.isAutoloadEnabled = false
        view.size = AdSize.BANNER
        view.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) {
                events.add("loaded")
            }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) {
                events.add("failed ${error.code}")
            }
            override fun onAdViewClicked(view: CASBannerView) {
                events.add("clicked")
            }
        }
        activity.setContentView(view)
        view.loadNextAd()
        // Waits for the first listener event, since the banner's download runs off the main
        // thread.
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        val promo = view.getChildAt(0) as BannerView
        promo.performClick()
        idle()
        assertEquals(listOf("loaded", "clicked"), events)
        assertEquals("https://example.com/racer", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aMissingVideoFallsBackToThePromoOrFailsTheLoad() {
        // One callback serves all three managers, so events keeps growing and each await waits for
        // one more entry than the last.
        val failures = object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                events.add("loaded $type")
            }
            override fun onAdFailedToLoad(type: AdType, error: String?) {
                events.add("failed $type")
            }
        }
        // Video only, pointing at a file the server does not have.
        val missing = manager("promoMissing", "com.example.gone", """"video":"${server.url}/promo/none.mp4"""")
        missing.onAdLoadEvent.add(failures)
        missing.loadInterstitial()
        await { events.isNotEmpty() }
        val promoOnly = manager("promoImage", "com.example.still", """"promo":"${server.url}/promo/wide.png"""")
        promoOnly.onAdLoadEvent.add(failures)
        promoOnly.loadRewardedAd()
        await { events.size > 1 }
        // The missing video fails the interstitial, and the promo image alone does not load a
        // rewarded ad.
        assertEquals(listOf("failed Interstitial", "failed Rewarded"), events)

        // With a promo image too, the missing video leaves the promo to show
        val both = manager("promoFallback", "com.example.mixed",
            """"video":"${server.url}/promo/none.mp4","promo":"${server.url}/promo/wide.png"""")
        both.onAdLoadEvent.add(failures)
        both.loadInterstitial()
        await { events.size > 2 }
        // Read with last because the two earlier failures stay in the list.
        assertEquals("loaded Interstitial", events.last())
    }
}
