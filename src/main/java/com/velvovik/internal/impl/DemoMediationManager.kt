/*
 * Implements MediationManager with demo mode on and every ad type reported disabled. Load, show
 * and app-return calls do nothing, readiness checks return false and no fullscreen ad is reported
 * visible. Only the manager ID, the load event holder and the settable lastPageAdContent carry
 * state. No callback passed to its show methods is ever invoked.
 */
package com.velvovik.internal.impl

import android.app.Activity
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

internal class DemoMediationManager(
    override val managerID: String
) : MediationManager {

    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    override var lastPageAdContent: LastPageAdContent? = null

    override fun isEnabled(type: AdType) = false

    override fun setEnabled(type: AdType, enabled: Boolean) {}

    override val isDemoAdMode = true

    override fun loadInterstitial() {}

    override fun isInterstitialReady() = false

    override val isFullscreenAdVisible = false

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {}

    override fun loadRewardedAd() {}

    override fun isRewardedAdReady() = false

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {}

    override fun enableAppReturnAds(callback: AdCallback) {}

    override fun disableAppReturnAds() {}

    override fun skipNextAppReturnAds() {}
}
