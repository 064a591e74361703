/*
 * Wraps an InMobi banner in a FrameLayout container that the mediation layer shows through
 * getView. The banner loads either directly or through a bidding unit. Both preloadAd and
 * onRequestMainThread reuse the current banner, or build one with createBanner, which first
 * destroys any earlier banner. A single listener is attached to every banner built. It sends load
 * results to this agent and fetch results to the bidding unit, if there is one. disposeAd destroys
 * the banner and clears both references, so the next request builds a new banner.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.widget.FrameLayout
import com.velvovik.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerAgent(
    private val placement: Long,
    biddingUnit: InMobiBiddingUnit?
) : MediationBannerAgent(placement.toString()), InMobiBiddingUnit.BiddingAgent {

    private var view: FrameLayout? = null
    private var banner: InMobiBanner? = null
    /**
     * Created once and attached to each new banner, so callbacks always reach this agent. Its
     * biddingUnit also chooses the load path in onRequestMainThread.
     */
    private val listener = BannerListener(biddingUnit)

    override fun getView() = view

    /**
     * Destroy errors are only logged, so a failing old banner never blocks building its
     * replacement. The banner copies only the width and height of the container's layout params.
     */
    internal fun createBanner(activity: Context): InMobiBanner {
        try {
            banner?.destroy()
        } catch (e: Throwable) {
            warning("Destroy error: $e")
        }

        val banner = InMobiBanner(activity, placement)
        banner.setExtras(privacySettings.toExtras())
        banner.setEnableAutoRefresh(false)
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        banner.setListener(listener)
        val params = createLayoutParams()
        banner.layoutParams = FrameLayout.LayoutParams(params.width, params.height)

        // The container is built with the application context, whatever context was passed in.
        val layout = FrameLayout(activity.applicationContext)
        layout.layoutParams = params
        layout.addView(banner)

        this.banner = banner
        this.view = layout
        return banner
    }

    override fun preloadAd(context: Context, bidding: InMobiBiddingUnit) {
        val banner = banner ?: createBanner(context.applicationContext)
        banner.preloadManager.preload()
    }

    override fun disposeAd() {
        super.disposeAd()
        try {
            banner?.destroy()
        } catch (e: Throwable) {
            warning("Destroy error: $e")
        }
        view = null
        banner = null
    }

    override fun onRequestMainThread() {
        val banner = banner ?: createBanner(context.applicationContext)
        // With a bidding unit, the ad fetched by preloadAd is loaded through the preload manager.
        // Otherwise a plain load is made.
        if (listener.biddingUnit != null) {
            banner.preloadManager.load()
        } else {
            banner.load()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    private inner class BannerListener(val biddingUnit: InMobiBiddingUnit?) : BannerAdEventListener() {
        override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
            // The creative id is stored before onAdLoaded, so it is already set when the load is
            // reported.
            creativeIdentifier = info.creativeID
            onAdLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            onAdFailedToLoad(status.message, status.toErrorCode())
        }

        /**
         * Fetch results go only to the bidding unit. Without one they are ignored.
         */
        override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
            biddingUnit?.onAgentAdLoaded(this@InMobiBannerAgent, info)
        }

        override fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            biddingUnit?.onAgentAdFailed(this@InMobiBannerAgent, status)
        }

        override fun onAdClicked(ad: InMobiBanner, params: Map<Any?, Any?>?) {
            this@InMobiBannerAgent.onAdClicked()
        }
    }
}
