/*
 * Loads and shows an InMobi interstitial for mediation, either directly or through a bidding unit
 * that preloads it. The interstitial is created from an Activity on the first preload or request,
 * and reused after that. disposeAd only drops the reference. The listener maps load, display,
 * reward, click, dismiss and display-failure callbacks to agent events, and passes fetch callbacks
 * to the bidding unit. isAdCached also requires an interstitial to exist, so after disposal the
 * agent never reports a cached ad.
 */
package com.velvovik.adapters.inmobi

import android.app.Activity
import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiInterstitialAgent(
    private val placement: Long,
    biddingUnit: InMobiBiddingUnit?,
) : MediationAgent(placement.toString()), InMobiBiddingUnit.BiddingAgent {

    private val listener = InterstitialListener(biddingUnit)
    private var interstitial: InMobiInterstitial? = null

    init {
        showWithoutNetwork = false
    }

    internal fun createInterstitial(activity: Activity): InMobiInterstitial {
        val interstitial = InMobiInterstitial(activity, placement, listener)
        interstitial.setExtras(privacySettings.toExtras())
        this.interstitial = interstitial
        return interstitial
    }

    override fun preloadAd(context: Context, bidding: InMobiBiddingUnit) {
        // createInterstitial needs an Activity, so the given context is used only when it is one.
        // Otherwise findActivity supplies it.
        val interstitial = interstitial ?: createInterstitial(context as? Activity ?: findActivity())
        interstitial.preloadManager.preload()
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    override fun isAdCached(): Boolean = super.isAdCached() && interstitial != null

    override fun onRequestMainThread() {
        val interstitial = interstitial ?: createInterstitial(findActivity())
        // With a bidding unit, the ad fetched during preload is loaded through the preload
        // manager.
        if (listener.biddingUnit != null) interstitial.preloadManager.load()
        else interstitial.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd(activity: Activity) {
        val interstitial = interstitial
        // If the interstitial is missing or not ready, onAdNotReadyToShow is reported and show is
        // never called.
        if (interstitial != null && interstitial.isReady) {
            interstitial.show()
        } else {
            onAdNotReadyToShow()
        }
    }

    private inner class InterstitialListener(val biddingUnit: InMobiBiddingUnit?) : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            creativeIdentifier = info.creativeID
            onAdLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            onAdFailedToLoad(status.message, status.toErrorCode())
        }

        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            biddingUnit?.onAgentAdLoaded(this@InMobiInterstitialAgent, info)
        }

        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            biddingUnit?.onAgentAdFailed(this@InMobiInterstitialAgent, status)
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) = onAdShown()

        /**
         * Unlocked rewards are reported as completion of the ad.
         */
        override fun onRewardsUnlocked(ad: InMobiInterstitial, params: Map<Any?, Any?>?) = onAdCompleted()

        override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any?, Any?>?) =
            this@InMobiInterstitialAgent.onAdClicked()

        override fun onAdDismissed(ad: InMobiInterstitial) = onAdClosed()

        @Suppress("DEPRECATION")
        override fun onAdDisplayFailed(ad: InMobiInterstitial) = onAdFailedToShow(Exception())
    }
}
