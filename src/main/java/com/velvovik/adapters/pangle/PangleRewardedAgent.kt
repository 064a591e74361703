/*
 * Loads and shows a Pangle rewarded ad through the mediation layer. A load goes requestAd, then
 * onAdLoaded or onError, with PangleUtils storing the ad or mapping the error code. showAd needs a
 * stored rewarded ad, and the show, reward and dismiss callbacks are forwarded as onAdShown,
 * onAdCompleted and onAdClosed.
 */
package com.velvovik.adapters.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.velvovik.mediation.MediationAgent

@Suppress("unused")
class PangleRewardedAgent(slotId: String) :
    MediationAgent(slotId), PAGRewardedAdLoadListener, PAGRewardedAdInteractionListener,
    PangleAdHolder {

    override var pangleAd: PangleAd? = null

    /**
     * True only when the base class reports cached and a loaded ad is still held.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && pangleAd != null

    override fun requestAd() {
        val request = PAGRewardedRequest()
        PAGRewardedAd.loadAd(placementId, request, this)
    }

    override fun onAdLoaded(ad: PAGRewardedAd?) {
        if (PangleUtils.bindAd(this, ad)) {
            onAdLoaded()
        }
    }

    override fun onError(code: Int, message: String?) {
        PangleUtils.handleError(this, code, message)
    }

    override fun showAd(activity: Activity) {
        val pangleAd = pangleAd as? PAGRewardedAd
        if (pangleAd == null) {
            onAdNotReadyToShow()
            return
        }
        // The listener is set just before show, so the reward and dismiss callbacks arrive here.
        pangleAd.setAdInteractionListener(this)
        pangleAd.show(activity)
    }

    override fun onAdShowed() {
        onAdShown()
    }

    /**
     * The reward item is not read; any earned reward counts as completion.
     */
    override fun onUserEarnedReward(item: PAGRewardItem?) {
        onAdCompleted()
    }

    override fun onUserEarnedRewardFail(code: Int, message: String?) {}

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun disposeAd() {
        super.disposeAd()
        pangleAd = null
    }
}
