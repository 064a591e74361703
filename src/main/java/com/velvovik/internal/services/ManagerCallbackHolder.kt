package com.velvovik.internal.services

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.velvovik.internal.impl.MediationManagerImpl

/**
 * App-return ads: an interstitial of [manager] each time the app comes back from the background,
 * but for the next return after [skipNext] or after a full-screen ad of the SDK.
 */
internal class ManagerCallbackHolder(
    val manager: MediationManagerImpl,
    private val callback: AdCallback
) {
    /**
     * Set when a full-screen ad shows and read on the app's return, from separate callbacks.
     */
    @Volatile
    private var skip = false

    fun skipNext() {
        skip = true
    }

    /** A full-screen ad was on screen; leaving it is no return to the app. */
    fun notifyAdShown() = skipNext()

    fun onAppReturned(activity: Activity) {
        // One skip covers one return, however many times skipNext was called before it.
        if (skip) {
            skip = false
            return
        }
        manager.showInterstitialAd(0, activity, callback)
    }
}
