/*
 * Builds one mediation manager from the launching intent's extras and gives it a last-page ad, a
 * load listener and a banner view, then lays out the banner above one button per full-screen
 * format, consent and test suite. Each callback prints one "[source] message" line. Loading of the
 * interstitial, the rewarded ad and the banner starts only at the end of onCreate, after the
 * screen is set. A host reads manager, banner, initialized and the labelled buttons from outside
 * to drive the screen and wait on it.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.testsuit.CASTestActivity
import com.velvovik.testsuit.TestSuit

/**
 * The example app: one screen that builds a manager from the extras "id", "testAds" and
 * "server" (where the last-page images are), shows a banner, and has a button for each other
 * job. Every callback it gets is printed, one line each.
 */
class ExampleActivity : Activity() {
    /**
     * Assigned once in onCreate. Any read before onCreate throws, because the property is
     * lateinit.
     */
    lateinit var manager: MediationManager
    lateinit var banner: CASBannerView
    /**
     * Becomes true only in the completion listener. A host polls it to know that initialization
     * has finished, whether or not it reported an error.
     */
    var initialized = false
    /**
     * Keyed by label. A second button with the same label would replace the first in this map,
     * though both stay on screen.
     */
    private val buttons = HashMap<String, Button>()

    private fun print(source: String, message: String) = println("[$source] $message")

    /** The callbacks of one full-screen format. */
    private fun callback(source: String) = object : AdPaidCallback {
        // trim() drops the trailing space left when there is no creative identifier.
        override fun onShown(ad: AdStatusHandler) = print(source, "shown ${ad.network} ${ad.creativeIdentifier.orEmpty()}".trim())
        override fun onShowFailed(message: String) = print(source, "show failed: $message")
        override fun onClicked() = print(source, "clicked")
        override fun onComplete() = print(source, "completed")
        override fun onClosed() = print(source, "closed")
        // The cpm is printed with two decimals. For example, 1.2345 prints as "cpm 1.23".
        override fun onAdRevenuePaid(ad: AdStatusHandler) = print(source, "revenue of ${ad.network}: cpm %.2f".format(ad.cpm))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no "server" extra this is "", so the image URLs below become "/lastpage/image.png"
        // and "/lastpage/icon.png".
        val server = intent.getStringExtra("server").orEmpty()
        manager = CAS.buildManager()
            .withCasId(intent.getStringExtra("id") ?: "example.app")
            .withTestAdMode(intent.getBooleanExtra("testAds", false))
            .withConsentFlow(ConsentFlow().withDismissListener { print("consent", "dismissed, status $it") })
            .withCompletionListener {
                initialized = true
                print("init", "done, error: ${it.error ?: "none"}, country: ${it.countryCode}, consent required: ${it.isConsentRequired}")
            }
            .initialize(this)
        // Set after initialize() returns, so the manager is already built when it receives this
        // content.
        manager.lastPageAdContent = LastPageAdContent(
            title = "Example Game",
            contentText = "Our own game, shown when no network has an ad",
            destinationURL = "https://example.com/game",
            imageURL = "$server/lastpage/image.png",
            iconURL = "$server/lastpage/icon.png"
        )
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = print("load", "$type loaded")
            override fun onAdFailedToLoad(type: AdType, error: String?) = print("load", "$type failed: $error")
        })

        // The banner is bound to the manager built above, so the manager must exist before this
        // line.
        banner = CASBannerView(this, manager)
        banner.size = AdSize.BANNER
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) = print("banner", "loaded")
            override fun onAdViewFailed(view: CASBannerView, error: AdError) = print("banner", "failed: ${error.message}")
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) =
                print("banner", "presented ${info.network} ${info.creativeIdentifier.orEmpty()}".trim())
            override fun onAdViewClicked(view: CASBannerView) = print("banner", "clicked")
        }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(banner)
        button(layout, "Interstitial") {
            // Readiness is printed for the log only. showInterstitial is called either way, and a
            // failure comes back through onShowFailed.
            print("interstitial", "ready: ${manager.isInterstitialReady()}")
            manager.showInterstitial(this, callback("interstitial"))
        }
        button(layout, "Rewarded") {
            print("rewarded", "ready: ${manager.isRewardedAdReady()}")
            manager.showRewardedAd(this, callback("rewarded"))
        }
        button(layout, "App open") {
            // Each tap creates a new app-open object. It is shown as soon as it loads, so one tap
            // gives at most one show.
            val appOpen = CASAppOpen.create(manager)
            appOpen.contentCallback = callback("app open")
            appOpen.loadAd(this, object : LoadAdCallback {
                override fun onAdLoaded() {
                    print("app open", "loaded")
                    // this@ExampleActivity is needed because a bare "this" here is the
                    // LoadAdCallback.
                    appOpen.show(this@ExampleActivity)
                }
                override fun onAdFailedToLoad(error: AdError) = print("app open", "failed: ${error.message}")
            })
        }
        button(layout, "App return") {
            // Each tap enables app-return ads again, with a new callback.
            manager.enableAppReturnAds(callback("app return"))
            print("app return", "enabled")
        }
        button(layout, "Consent") {
            // A new flow is built on each tap, with this activity as the context for its dialog.
            ConsentFlow().withUIContext(this)
                .withDismissListener { print("consent", "flow dismissed, status $it") }
                .show()
        }
        button(layout, "Test suite") { TestSuit.open(this, manager) }
        button(layout, "Old test suite") { CASTestActivity.openDebugger(this, manager) }
        setContentView(layout)

        // The host waits until both formats report ready and the banner has a child view.
        manager.loadInterstitial()
        manager.loadRewardedAd()
        banner.loadNextAd()
    }

    /**
     * Each button is added to the layout in call order and stored under its label for
     * button(label).
     */
    private fun button(layout: LinearLayout, label: String, action: () -> Unit) {
        val button = Button(this)
        button.text = label
        button.setOnClickListener { action() }
        layout.addView(button)
        buttons[label] = button
    }

    /** The button with the label, for the host's taps. */
    fun button(label: String): Button = buttons.getValue(label)
}
