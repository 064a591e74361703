/*
 * Adapts a Unity banner to the mediation banner agent. requestAd defers to onRequestMainThread,
 * which builds a BannerView sized from sizeId, registers the agent as its listener and loads it
 * with a fresh random object id kept as creativeIdentifier. The listener callbacks forward clicks,
 * loads, shows and failures to the base agent. Both failure and disposal hand the current view to
 * destroyMainThread, and onDestroyMainThread calls destroy on it when it is a BannerView.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

import java.util.UUID

internal class UnityBannerAgent(
    placementId: String
) : MediationBannerAgent(placementId), BannerView.IListener {

    init {
        setWaitForPayments(true)
    }

    override var view: BannerView? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onBannerClick(banner: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(banner: BannerView?, error: BannerErrorInfo?) {
        // The failed banner is released before the failure is reported, so the agent never keeps a
        // view whose load failed.
        destroyMainThread(view)
        view = null
        if (error == null) {
            onAdFailedToLoad("Unknown error", 0)
        } else if (error.errorCode == BannerErrorCode.NO_FILL) {
            // A no-fill error goes to the single-argument overload. Every other error passes the
            // SDK message with code 0.
            onAdFailedToLoad(3)
        } else {
            onAdFailedToLoad(error.errorMessage, 0)
        }
    }

    override fun onBannerLeftApplication(banner: BannerView?) {}

    override fun onBannerLoaded(banner: BannerView?) = onAdLoaded()

    /**
     * Revenue is reported when the banner is shown, not when it loads.
     */
    override fun onBannerShown(bannerAdView: BannerView?) = onAdRevenuePaid()

    override fun onDestroyMainThread(obj: Any) {
        super.onDestroyMainThread(obj)
        (obj as? BannerView)?.destroy()
    }

    override fun onRequestMainThread() {
        // For example, sizeId 2 gives a 300x250 banner, 1 gives a leaderboard, and any other value
        // falls back to the standard size.
        val bannerSize = when (sizeId) {
            2 -> UnityBannerSize(300, 250)
            1 -> UnityBannerSize.leaderboard
            else -> UnityBannerSize.standard
        }
        val newBanner = BannerView(findActivity(), placementId, bannerSize)
        view = newBanner
        newBanner.setListener(this)
        // A new id is created for each request and set before load, so the same value reaches the
        // SDK through the load options.
        creativeIdentifier = UUID.randomUUID().toString()
        newBanner.load(UnityAdsLoadOptions().apply {
            setObjectId(creativeIdentifier)
        })
    }

    override fun requestAd() {
        requestMainThread()
    }
}
