/*
 * Loads a Pangle banner for the mediation layer, sized from sizeId, and exposes its view.
 * requestAd starts the load with this object as load listener. onAdLoaded stores the ad through
 * PangleUtils.bindAd, attaches this object as interaction listener and reports success, while
 * onError maps the Pangle error code. disposeAd hands the stored ad to destroyMainThread and then
 * clears it.
 */
package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.velvovik.mediation.MediationBannerAgent

@Suppress("unused")
class PangleBannerAgent(slotId: String) :
    MediationBannerAgent(slotId), PAGBannerAdLoadListener, PAGBannerAdInteractionListener,
    PangleAdHolder {

    /**
     * Set by PangleUtils.bindAd on a successful load and cleared by disposeAd.
     */
    override var pangleAd: PangleAd? = null

    override fun requestAd() {
        // Size id 1 is the leaderboard, 2 the medium rectangle, anything else the standard banner
        val size = when (sizeId) {
            1 -> PAGBannerSize.BANNER_W_728_H_90
            2 -> PAGBannerSize.BANNER_W_300_H_250
            else -> PAGBannerSize.BANNER_W_320_H_50
        }
        val request = PAGBannerRequest(size)
        PAGBannerAd.loadAd(placementId, request, this)
    }

    /**
     * Null until a banner ad is bound, and again after disposal.
     */
    override fun getView(): View? = (pangleAd as? PAGBannerAd)?.bannerView

    override fun onAdLoaded(ad: PAGBannerAd?) {
        // A null ad is already reported as a load failure inside bindAd, so nothing more is done
        // here.
        if (!PangleUtils.bindAd(this, ad)) return
        ad?.setAdInteractionListener(this)
        onAdLoaded()
    }

    override fun onError(code: Int, message: String?) {
        PangleUtils.handleError(this, code, message)
    }

    override fun onAdShowed() {
        // Ignore
    }

    override fun onAdDismissed() {
        // Ignore
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? PAGBannerAd)?.destroy()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(pangleAd)
        pangleAd = null
    }
}
