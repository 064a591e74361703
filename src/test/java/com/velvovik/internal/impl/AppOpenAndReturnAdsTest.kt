/*
 * Drives app-open ads and app-return interstitials end to end under Robolectric, recording each
 * callback as a string in one shared events list and comparing the whole sequence. Each test
 * builds a test-mode manager from a mediation config placed in the manifest meta-data, then pumps
 * both threads with idle() after every asynchronous step. The app-open ad takes its unit from the
 * manager's config, or from a saved preferences entry when no manager was started.
 * FakeNetAdapter.shown collects the interstitials shown on return to the app; it is cleared before
 * each test and its ads are closed after.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.cleversolutions.adapters.FakeNetAdapter
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.testing.SdkTestSupport.app
import com.velvovik.testing.SdkTestSupport.idle
import com.velvovik.testing.SdkTestSupport.setMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppOpenAndReturnAdsTest {
    private lateinit var screen: ActivityController<Activity>
    /**
     * Tests compare whole lists, so both the wording of each entry and the order in which
     * callbacks arrive matter.
     */
    private val events = ArrayList<String>()
    private val callback = object : AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) {
            events.add("shown ${ad.network}")
        }
        override fun onAdRevenuePaid(ad: AdStatusHandler) {
            // The cpm is formatted to one decimal place, so a cpm of 123.4 is recorded as "paid
            // 123.4".
            events.add("paid ${"%.1f".format(ad.cpm)}")
        }
        override fun onShowFailed(message: String) {
            events.add("failed $message")
        }
        override fun onClicked() {
            events.add("clicked")
        }
        override fun onClosed() {
            events.add("closed")
        }
    }
    private val loadCallback = object : LoadAdCallback {
        override fun onAdLoaded() {
            events.add("loaded")
        }
        override fun onAdFailedToLoad(error: AdError) {
            events.add("load failed ${error.code}")
        }
    }

    @Before
    fun setUp() {
        // The list is reached through the class, so it outlives each test and is emptied here to
        // keep counts per test.
        FakeNetAdapter.shown.clear()
        screen = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun closeAds() {
        // Closes any ad a test left open, then lets the close run, so no ad stays on screen into
        // the next test.
        FakeNetAdapter.shown.forEach { it.onAdClosed() }
        idle()
    }

    /**
     * Each call overwrites the testMediationData meta-data, so the manager built here reads one
     * FakeNet provider and the given app-open unit.
     */
    private fun manager(id: String, appOpenUnit: String): MediationManager {
        setMetaData(
            "testMediationData" to """{"providers":[{"net":"FakeNet","label":"r","settings":"{}"}],""" +
                    """"appOpenAdUnit":"$appOpenUnit"}"""
        )
        val manager = CAS.buildManager().withCasId(id).withTestAdMode(true).initialize(screen.get())
        idle()
        manager.lastPageAdContent = null
        return manager
    }

    @Test
    fun appOpenAdLoadsAndShowsThroughAdMob() {
        val appOpen = CASAppOpen.create(manager("appopen", "ca-app-pub-1/4567"))
        appOpen.contentCallback = callback
        // Showing before any load fails at once; that entry is removed so the later assert starts
        // from an empty list.
        appOpen.show(screen.get())
        assertEquals("failed " + AdError(1001).message, events.removeAt(0))

        appOpen.loadAd(screen.get(), loadCallback)
        idle()
        assertEquals(listOf("loaded"), events)
        appOpen.show(screen.get())
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Tapping the dialog's message reports a click, and the positive button dismisses the
        // dialog, which reports the close, so the close comes last.
        dialog.findViewById<android.view.View>(android.R.id.message)!!.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The stand-in pays 4567 * 100 micros: a cpm of 456.7
        assertEquals(listOf("loaded", "shown AdMob", "paid 456.7", "clicked", "closed"), events)
    }

    @Test
    fun appOpenUnitOfAManagerNotStartedComesFromItsSavedConfig() {
        // A config saved under config_<id> in cas_config, committed before create, is where an
        // app-open ad finds its unit when no manager with that id was initialized.
        app.getSharedPreferences("cas_config", Context.MODE_PRIVATE).edit()
            .putString("config_appopen.saved", """{"providers":[],"appOpenAdUnit":"ca-app-pub-2/1234"}""").commit()
        val appOpen = CASAppOpen.create("appopen.saved")
        appOpen.contentCallback = callback
        appOpen.loadAd(screen.get(), loadCallback)
        idle()
        appOpen.show(screen.get())
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The stand-in pays 1234 * 100 micros for the saved unit
        assertEquals(listOf("loaded", "shown AdMob", "paid 123.4", "closed"), events)
    }

    @Test
    fun appOpenUnitWithoutSlashIsInvalid() {
        // A unit without a slash fails the ca-app-pub-digits/digits format check on load and is
        // reported as load error 6; no contentCallback is needed because only loading is checked.
        val appOpen = CASAppOpen.create(manager("appopenbad", "1234"))
        appOpen.loadAd(screen.get(), loadCallback)
        idle()
        assertEquals(listOf("load failed 6"), events)
    }

    /**
     * Pauses and stops the activity, then restarts and resumes it, the lifecycle that counts as
     * returning to the app.
     */
    private fun leaveAndReturn() {
        screen.pause().stop()
        screen.restart().resume()
        idle()
    }

    @Test
    fun appReturnAdsShowAnInterstitialOnReturn() {
        val manager = manager("appreturn", "")
        manager.enableAppReturnAds(callback)
        idle()
        leaveAndReturn()
        assertEquals(1, FakeNetAdapter.shown.size)
        // Closes the first ad so the next return starts with nothing on screen.
        FakeNetAdapter.shown.single().onAdClosed()
        idle()

        // Skipping covers only the next return: the count stays 1 here, and a later return shows
        // again, bringing it to 2.
        manager.skipNextAppReturnAds()
        idle()
        leaveAndReturn()
        assertEquals(1, FakeNetAdapter.shown.size)

        // Another manager leaves this one's handler alone; its own disable stops the ads
        manager("appreturnother", "").disableAppReturnAds()
        idle()
        leaveAndReturn()
        assertEquals(2, FakeNetAdapter.shown.size)
        FakeNetAdapter.shown.last().onAdClosed()
        idle()
        // Disabling on the manager that enabled the ads stops them, so a further return leaves the
        // count at 2.
        manager.disableAppReturnAds()
        idle()
        leaveAndReturn()
        assertEquals(2, FakeNetAdapter.shown.size)
    }
}
