/*
 * Loads an AdMob native ad for a mediation agent and forwards the ad's events to that agent. This
 * one object is the native-ad callback and the ad listener, and it becomes the paid-event listener
 * once an ad loads, so load errors, clicks, the loaded ad and revenue all arrive here.
 */
package com.velvovik.adapters.admob

import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener
import com.google.android.gms.ads.nativead.NativeAdOptions

internal class AdMobNativeListener(
    private val agent: MediationAgent
) : AdListener(), OnNativeAdLoadedListener, OnPaidEventListener {

    fun loadNativeAd(adUnit: String, request: AdRequest, options: NativeAdOptions) {
        AdLoader.Builder(agent.context, adUnit)
            .withNativeAdOptions(options)
            .forNativeAd(this)
            .withAdListener(this)
            .build()
            .loadAd(request)
    }

    override fun onAdClicked() {
        agent.onAdClicked()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        AdMobEventReporter.reportLoadError(agent, error)
    }

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // The loaded-ad work runs through CASHandler.main. The paid-event listener is attached
        // before the agent hears of the ad.
        CASHandler.main(10) {
            nativeAd.setOnPaidEventListener(this)
            // If response info is missing, a null identifier is passed.
            agent.setCreativeIdentifier(nativeAd.responseInfo?.responseId)
            agent.onNativeAdLoaded(AdMobNativeAdContent(nativeAd))
        }
    }

    override fun onPaidEvent(value: AdValue) {
        AdMobEventReporter.reportPaidEvent(agent, value)
    }
}
