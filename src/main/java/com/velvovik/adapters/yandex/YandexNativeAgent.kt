/*
 * Loads a Yandex native ad for a banner slot. requestAd leads to onRequestMainThread, which builds
 * a request with automatic image loading plus the global CAS targeting options and starts a
 * NativeAdLoader, kept in loader. On load, the agent subscribes to ad events and creates a
 * NativeAdBinder on the main handler. An ad that needs more media height than the slot has is
 * reported as a load failure. Otherwise the rendered view is stored, and the binder is kept only
 * when a view results. Load errors and impressions go through YandexAdEventHelper.
 */
package com.velvovik.adapters.yandex

import android.view.View

import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration

internal class YandexNativeAgent(
    placementId: String
) : MediationBannerAgent(placementId), NativeAdLoadListener, NativeAdEventListener {

    init {
        setWaitForPayments(true)
    }

    override var view: View? = null

    private var loader: NativeAdLoader? = null
    private var adBinder: NativeAdBinder? = null

    override fun disposeAd() {
        super.disposeAd()
        adBinder = null
        loader = null
        view = null
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexAdEventHelper.reportLoadFailure(this, error)
    }

    override fun onAdLoaded(ad: NativeAd) {
        ad.setNativeAdEventListener(this)
        // context is copied into a local before posting, so the deferred block uses the value read
        // when the callback arrived.
        val context = context
        CASHandler.main(10) {
            val binder = NativeAdBinder(ad, context)

            // For example, a binder that needs a media height of 300 in a slot 250 high is
            // rejected rather than rendered.
            if (binder.mediaContentHeightRequired > size.height) {
                onAdFailedToLoad(
                    "An ad has been loaded that does not meet the requirements for display",
                    0,
                    10_000
                )
            } else {
                view = binder.loadAdToView(this, size)
                if (view != null) {
                    adBinder = binder
                }
            }
        }
    }

    override fun onImpression(impressionData: ImpressionData?) {
        YandexAdEventHelper.reportImpression(this, impressionData)
    }

    override fun onLeftApplication() {}

    override fun onRequestMainThread() {
        val request = NativeAdRequestConfiguration.Builder(placementId)
            .setShouldLoadImagesAutomatically(true)

        CAS.targetingOptions.run {
            // Age is sent only when it is positive. Gender 1 maps to male, 2 to female, and any
            // other value sends no gender.
            if (age > 0) request.setAge(age.toString())
            when (gender) {
                1 -> request.setGender("male")
                2 -> request.setGender("female")
            }
            // Location is added only when targeting has one.
            location?.let {
                request.setLocation(it)
            }
        }

        val loader = NativeAdLoader(context)
        loader.setNativeAdLoadListener(this)
        loader.loadAd(request.build())
        // The loader is stored so it stays referenced while loading; disposeAd drops it.
        this.loader = loader
    }

    override fun onReturnedToApplication() {}

    override fun requestAd() {
        requestMainThread()
    }
}
