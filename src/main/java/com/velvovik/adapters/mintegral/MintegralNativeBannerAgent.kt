/*
 * Loads a Mintegral bidding native ad with the token stored in the shared MBridgeIds and shows it
 * as a banner view. requestAd routes to onRequestMainThread, which builds an MBBidNativeHandler
 * for one ad with video and calls bidLoad. onAdLoaded hands the first campaign and the handler to
 * a MintegralNativeAdLoader on CASHandler.main. The loader's view becomes the banner view.
 * Impressions report revenue, clicks report clicks, and disposeAd destroys the loader through
 * destroyMainThread.
 */
package com.velvovik.adapters.mintegral

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.OnMBMediaViewListener

internal class MintegralNativeBannerAgent(
    private val mbIds: MBridgeIds
) : MediationBannerAgent(mbIds.unitId), NativeListener.NativeAdListener, OnMBMediaViewListener {

    private var view: View? = null
    /**
     * Owns the handler once an ad has loaded; disposeAd destroys it.
     */
    private var adLoader: MintegralNativeAdLoader? = null

    /**
     * Held only between the request and the load, then passed to the loader.
     */
    private var bidHandler: MBBidNativeHandler? = null

    init {
        // Revenue is reported from onLoggingImpression rather than at load.
        setWaitForPayments(true)
    }

    override fun getView(): View? {
        return view
    }

    fun setView(view: View?) {
        this.view = view
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val nativeProperties =
            MBBidNativeHandler.getNativeProperties(mbIds.getPlacementId(), mbIds.getUnitId())
        // One ad is requested because only the first campaign is used.
        nativeProperties["ad_num"] = 1
        nativeProperties["videoSupport"] = true
        bidHandler = MBBidNativeHandler(nativeProperties, context.applicationContext)?.apply {
            // Ad Event listener
            setAdListener(this@MintegralNativeBannerAgent)
            // Load ad
            bidLoad(mbIds.bidToken)
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        // Passes the loader to onDestroyMainThread, which calls destroy on it.
        destroyMainThread(adLoader)
        adLoader = null
        setView(null)
    }

    override fun onDestroyMainThread(obj: Any) {
        super.onDestroyMainThread(obj)
        if (obj is MintegralNativeAdLoader) obj.destroy()
    }

    override fun onAdFramesLoaded(frames: MutableList<Frame?>?) {
    }

    override fun onLoggingImpression(adSourceType: Int) {
        // AdSource Type Type of ad source
        onAdRevenuePaid()
    }

    override fun onEnterFullscreen() {
    }

    override fun onExitFullscreen() {
    }

    override fun onStartRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onFinishRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onRedirectionFailed(campaign: Campaign?, url: String?) {
    }

    override fun onVideoAdClicked(campaign: Campaign?) {
    }

    override fun onVideoStart() {
    }

    override fun onAdClick(campaign: Campaign?) {
        onAdClicked()
    }

    override fun onAdLoadError(message: String) {
        val error = MintegralErrorMapper.toBiddingError(message)
        onAdFailedToLoad(error.message, error.code)
    }

    override fun onAdLoaded(campaigns: MutableList<Campaign?>?, type: Int) {
        // A null or empty list fails the load with code 3 and creates no loader.
        if (campaigns.isNullOrEmpty()) {
            onAdFailedToLoad(3)
            return
        }

        CASHandler.main(10) {
            val campaign = campaigns[0]
            // The !! throws if the first entry is null.
            val loader = MintegralNativeAdLoader(campaign!!, bidHandler, this)
            // Cleared because the loader now holds the handler.
            bidHandler = null
            setView(loader.loadAdToView(this, size))
            // The loader is kept even when no view was produced, so disposeAd destroys it.
            adLoader = loader
        }
    }
}
