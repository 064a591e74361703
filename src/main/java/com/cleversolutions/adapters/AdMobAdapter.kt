/*
 * Connects the mediation layer to the Google Mobile Ads SDK for app-open ads only. Initialization
 * starts the SDK and reports success when its completion callback fires. initAppOpenAd returns an
 * adapter bound to one placement. That adapter keeps at most one loaded ad, gives it up when the
 * ad is shown, and translates the SDK's load, show, click, dismiss and paid events into this
 * layer's callbacks.
 */
package com.cleversolutions.adapters

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.velvovik.internal.AdLoader
import com.velvovik.internal.content.AdImpressionInfo
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.mediation.MediationAdapter
import kotlin.reflect.KClass

/**
 * The AdMob network, for app-open ads.
 */
class AdMobAdapter : MediationAdapter("AdMob") {
    override fun getAdapterVersion() = "23.0.0"

    override fun getNetworkClass(): KClass<*> = MobileAds::class

    override fun initMain() {
        // Success is reported once the SDK calls back, with an empty message.
        MobileAds.initialize(contextService.context) { onInitialized(true, "") }
    }

    override fun initAppOpenAd(placementId: String, loader: AdLoader): AppOpenAdAdapter =
        AppOpenAdapter(placementId)

    private class AppOpenAdapter(private val placementId: String) : AppOpenAdAdapter {
        // Null until a load succeeds and again once show() takes the ad. Each loaded ad can
        // therefore be shown at most once.
        private var ad: AppOpenAd? = null

        override fun isAdAvailable() = ad != null

        override fun loadAd(context: Context, preload: Boolean, callback: LoadAdCallback?) {
            AppOpenAd.load(context, placementId, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    this@AppOpenAdapter.ad = ad
                    callback?.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: com.google.android.gms.ads.AdError) {
                    // The network's error code 1 becomes code 6, and every other code becomes 3.
                    callback?.onAdFailedToLoad(AdError(if (error.code == 1) 6 else 3))
                }
            })
        }

        override fun show(activity: Activity, callback: AdPaidCallback, immersiveMode: Boolean) {
            // With no loaded ad, the not-ready message is reported and nothing is shown.
            val ad = ad ?: return callback.onShowFailed(AdError(AdError.CODE_NOT_READY).message)
            // Cleared before the show, so isAdAvailable() is false while this ad is on screen and
            // a new load is needed.
            this.ad = null
            ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                // The impression is reported with revenue 0.0. The actual revenue arrives
                // separately through the paid listener below.
                override fun onAdImpression() = callback.onShown(impression(0.0, 2))

                override fun onAdClicked() = callback.onClicked()

                override fun onAdDismissedFullScreenContent() = callback.onClosed()

                override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) =
                    callback.onShowFailed(error.message)
            })
            // A precise value is the network's price; others are estimates
            ad.setOnPaidEventListener { value ->
                callback.onAdRevenuePaid(
                    impression(value.valueMicros / 1000000.0, if (value.precisionType == 2) 1 else 0)
                )
            }
            ad.show(activity)
        }

        private fun impression(revenue: Double, priceAccuracy: Int) =
            AdImpressionInfo(AdType.AppOpen, "AdMob", placementId, null, priceAccuracy, revenue)
    }
}
