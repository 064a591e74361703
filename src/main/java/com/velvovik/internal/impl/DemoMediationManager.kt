package com.velvovik.internal.impl

import android.app.Activity
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

internal class DemoMediationManager(
    private val managerID: String
) : MediationManager {

    private val onAdLoadEvent = CASEvent<AdLoadCallback>()

    /**
     * Only this value is kept, so callers can still set and read it back.
     */
    private var lastPageAdContent: LastPageAdContent? = null

    override fun getManagerID(): String = managerID

    override fun getOnAdLoadEvent() = onAdLoadEvent

    override fun getLastPageAdContent() = lastPageAdContent

    override fun setLastPageAdContent(lastPageAdContent: LastPageAdContent?) {
        this.lastPageAdContent = lastPageAdContent
    }

    /**
     * Always false, so BannerView never shows content through this manager and only retries
     * loading.
     */
    override fun isEnabled(type: AdType) = false

    override fun setEnabled(type: AdType, enabled: Boolean) {}

    override fun isDemoAdMode() = true

    override fun loadInterstitial() {}

    override fun isInterstitialReady() = false

    override fun isFullscreenAdVisible() = false

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {}

    override fun loadRewardedAd() {}

    override fun isRewardedAdReady() = false

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {}

    override fun enableAppReturnAds(callback: AdCallback) {}

    override fun disableAppReturnAds() {}

    override fun skipNextAppReturnAds() {}
}
