package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

/**
 * One mediation manager: loads and shows the ads of one manager id.
 */
interface MediationManager {
    val managerID: String

    /** Load results of interstitial and rewarded ads. */
    val onAdLoadEvent: CASEvent<AdLoadCallback>

    /** Shown when nothing else is loaded. */
    var lastPageAdContent: LastPageAdContent?

    val isFullscreenAdVisible: Boolean

    val isDemoAdMode: Boolean

    fun isEnabled(type: AdType): Boolean

    fun setEnabled(type: AdType, enable: Boolean)

    /**
     * Interstitial and rewarded loads report through onAdLoadEvent, not through a return value.
     */
    fun loadInterstitial()

    fun isInterstitialReady(): Boolean

    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun loadRewardedAd()

    fun isRewardedAdReady(): Boolean

    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    /** Shows an interstitial each time the app comes back from the background. */
    fun enableAppReturnAds(callback: AdCallback)

    /**
     * Stops the ads that enableAppReturnAds started.
     */
    fun disableAppReturnAds()

    fun skipNextAppReturnAds()
}
