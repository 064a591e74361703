/*
 * Loads and shows a Pangle interstitial through the mediation layer. A load goes requestAd, then
 * onAdLoaded or onError, with PangleUtils storing the ad or mapping the error code. showAd
 * succeeds only after a load has stored an interstitial, and the Pangle show and dismiss callbacks
 * become onAdShown and onAdClosed.
 */
package com.velvovik.adapters.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.velvovik.mediation.MediationAgent

@Suppress("unused")
class PangleInterstitialAgent(slotId: String) :
    MediationAgent(slotId), PAGInterstitialAdLoadListener, PAGInterstitialAdInteractionListener,
    PangleAdHolder {

    override var pangleAd: PangleAd? = null

    /**
     * Cached only when the base class agrees and a loaded ad is still held; disposeAd clears that
     * ad.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && pangleAd != null

    override fun requestAd() {
        val request = PAGInterstitialRequest()
        PAGInterstitialAd.loadAd(placementId, request, this)
    }

    override fun onAdLoaded(ad: PAGInterstitialAd?) {
        if (PangleUtils.bindAd(this, ad)) {
            onAdLoaded()
        }
    }

    override fun onError(code: Int, message: String?) {
        PangleUtils.handleError(this, code, message)
    }

    override fun showAd(activity: Activity) {
        val pangleAd = pangleAd as? PAGInterstitialAd
        if (pangleAd == null) {
            onAdNotReadyToShow()
            return
        }
        // The interaction listener is attached at show time, so the show and dismiss callbacks
        // reach this agent.
        pangleAd.setAdInteractionListener(this)
        pangleAd.show(activity)
    }

    override fun onAdShowed() {
        onAdShown()
    }

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun disposeAd() {
        super.disposeAd()
        pangleAd = null
    }
}
