/*
 * Loads a Bigo native ad as a banner and holds the ad, its rendered view and its content until
 * disposal. requestAd starts a load with this object as listener. onAdLoaded keeps the ad,
 * registers for interaction events, and then, on the main handler, builds the content and view
 * from whatever ad is still held. Load and interaction errors go to the same reporter, and
 * disposeAd destroys the kept content on the main thread.
 */
package com.velvovik.adapters.bigo

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContent
import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.NativeAd
import sg.bigo.ads.api.NativeAdLoader
import sg.bigo.ads.api.NativeAdRequest

internal class BigoNativeBannerAgent(id: String) : MediationBannerAgent(id), AdHolder, AdLoadListener<NativeAd>, AdInteractionListener {

    override var ad: Ad? = null

    override var view: View? = null
    private var nativeContent: NativeAdContent? = null

    init {
        setWaitForPayments(true)
    }

    override fun requestAd() {
        val request = NativeAdRequest.Builder()
            .withSlotId(placementId)
            .build()

        val adLoader = NativeAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(BigoEventReporter.buildExtInfo())
            .build()

        adLoader.loadAd(request)
    }

    override fun onAdLoaded(ad: NativeAd) {
        setCreativeIdentifier(ad.creativeId)
        this.ad = ad
        ad.setAdInteractionListener(this)

        CASHandler.main(10) {
            // If disposeAd cleared ad before this posted work runs, it stops without building
            // content.
            val nativeAd = this.ad as? NativeAd ?: return@main
            val content: MediationNativeAdContent = BigoNativeAdContent(nativeAd)
            view = content.loadAdToView(this, size)

            // Content is kept even when no view was produced, so disposeAd destroys it.
            nativeContent = content
        }
    }

    override fun onError(error: AdError) {
        BigoEventReporter.handleError(this, error)
    }

    override fun onAdError(error: AdError) {
        BigoEventReporter.handleError(this, error)
    }

    override fun onAdImpression() {
        onAdRevenuePaid()
    }

    override fun onAdOpened() {}

    /**
     * Only a NativeAdContent target is destroyed, and any other object is ignored.
     */
    override fun onDestroyMainThread(target: Any) {
        (target as? NativeAdContent)?.destroy()
    }

    override fun disposeAd() {
        // The content is handed off for destruction before the fields are cleared, so the
        // reference is not lost first.
        super.disposeAd()
        destroyMainThread(nativeContent)
        nativeContent = null
        view = null
        ad = null
    }
}
