/*
 * Loads a Pangle native ad and turns it into a view for the banner slot. After bindAd stores the
 * ad, building the view is deferred through CASHandler.main. bindNativeAd then asks a
 * PangleNativeLoader for a view at the current size and keeps the loader only when a view came
 * back. disposeAd clears the loader, the view and the ad together.
 */
package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler

@Suppress("unused")
class PangleNativeAgent(slotId: String) :
    MediationBannerAgent(slotId), PAGNativeAdLoadListener, PAGNativeAdInteractionListener,
    PangleAdHolder {

    override var pangleAd: PangleAd? = null

    private var view: View? = null
    private var nativeLoader: PangleNativeLoader? = null

    override fun requestAd() {
        val request = PAGNativeRequest()
        PAGNativeAd.loadAd(placementId, request, this)
    }

    override fun getView(): View? = view

    fun setView(value: View?) {
        view = value
    }

    override fun onAdLoaded(ad: PAGNativeAd?) {
        if (!PangleUtils.bindAd(this, ad)) return
        CASHandler.main(10) {
            bindNativeAd()
        }
    }

    private fun bindNativeAd() {
        // If disposeAd ran before this deferred call, pangleAd is null and nothing is built.
        val nativeAd = pangleAd as? PAGNativeAd ?: return
        val pangleLoader = PangleNativeLoader(nativeAd, this)
        val nativeView = pangleLoader.loadAdToView(this, size)

        // The result is stored even when null, so a failed build also replaces any earlier view.
        setView(nativeView)

        if (view != null) {
            nativeLoader = pangleLoader
        }
    }

    override fun onAdShowed() {
        // Ignore
    }

    override fun onAdDismissed() {
        // Ignore
    }

    override fun onError(code: Int, message: String?) {
        PangleUtils.handleError(this, code, message)
    }

    override fun disposeAd() {
        super.disposeAd()
        nativeLoader = null
        setView(null)
        pangleAd = null
    }
}
