/*
 * Loads a myTarget native ad into a banner slot and renders it with MyTargetNativeAdContent.
 * create tells the optional bid unit that the agent exists. onRequestMainThread configures a
 * NativeAd and loads it from the bid unit's markup when there is one. onLoad accepts only the
 * current ad and builds the view on CASHandler.main. disposeAd destroys the content and drops the
 * view and the ad.
 */
package com.velvovik.adapters.mytarget

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.my.target.common.models.IAdLoadingError
import com.my.target.nativeads.NativeAd
import com.my.target.nativeads.banners.NativePromoBanner

internal class MyTargetNativeBannerAgent(
    private val slotId: Int,
    private val bidUnit: MyTargetBidUnit?
) : MediationBannerAgent(slotId.toString()),
    NativeAd.NativeAdListener {

    private var view: View? = null
    private var content: MyTargetNativeAdContent? = null
    private var nativeAd: NativeAd? = null

    override fun onDestroyMainThread(obj: Any) {
        super.onDestroyMainThread(obj)
        // Only content objects are destroyed here; others are left to the base class.
        if (obj is MyTargetNativeAdContent) obj.destroy()
    }

    override fun getView(): View? {
        return view
    }

    fun setView(view: View?) {
        this.view = view
    }

    override fun create() {
        super.create()
        bidUnit?.onAgentCreated()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val ad = NativeAd(slotId, context)
        ad.setListener(this)
        ad.adChoicesPlacement = 5
        ad.cachePolicy = if (sizeId == 2) {
            0
        } else 1
        nativeAd = ad

        // Bid markup is preferred; without a bid unit or with null markup, a plain load runs.
        bidUnit?.let { bidUnit ->
            val bid = bidUnit.adMarkup
            if (bid != null) {
                ad.loadFromBid(bid)
                return
            }
        }
        ad.load()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(content)
        content = null
        setView(null)
        nativeAd = null
    }

    override fun onLoad(banner: NativePromoBanner, ad: NativeAd) {
        // Callbacks for any ad other than the current one are ignored, such as one arriving after
        // disposeAd cleared it.
        if (ad != nativeAd) return

        CASHandler.main(10) {
            nativeAd?.let { nativeAd ->
                this.nativeAd = null
                nativeAd.banner?.let {
                    val content = MyTargetNativeAdContent(nativeAd, it, context)
                    setView(content.loadAdToView(this, size))
                    // Content is kept only when a view was produced, so disposeAd destroys only
                    // content that is shown.
                    if (view != null) this.content = content
                } ?: onAdFailedToLoad("Ad content is lost", 0)
            }
        }
    }

    override fun onNoAd(error: IAdLoadingError, ad: NativeAd) {
        // Every load failure is reported with code 3 and the SDK's message.
        onAdFailedToLoad(error.message, 3)
    }

    override fun onShow(ad: NativeAd) {
    }

    override fun onVideoComplete(ad: NativeAd) {
    }

    override fun onVideoPause(ad: NativeAd) {
    }

    override fun onVideoPlay(ad: NativeAd) {
    }

    override fun onClick(ad: NativeAd) {
        onAdClicked()
    }
}
