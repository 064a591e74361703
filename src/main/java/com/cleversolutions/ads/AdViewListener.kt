/*
 * Reports a banner view's load result. The presented and clicked callbacks have empty default
 * bodies, so an implementer needs only the two load methods.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

/**
 * Events of a banner view.
 */
interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView)

    fun onAdViewFailed(view: CASBannerView, error: AdError)

    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {}

    fun onAdViewClicked(view: CASBannerView) {}
}
