package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.velvovik.internal.impl.AppOpenAdImpl

/**
 * An app-open ad of a manager, served by the AdMob network.
 */
abstract class CASAppOpen {
    abstract val managerId: String

    /** Told of the shown ad's events. */
    abstract var contentCallback: AdCallback?

    abstract fun isAdAvailable(): Boolean

    /** Loads an ad; [preload] keeps it for a later start of the app. */
    abstract fun loadAd(context: Context, preload: Boolean, loadCallback: LoadAdCallback?)

    /**
     * Loads without preload, so the ad is not kept for a later start.
     */
    fun loadAd(context: Context, loadCallback: LoadAdCallback?) = loadAd(context, false, loadCallback)

    abstract fun setImmersiveMode(value: Boolean)

    abstract fun show(activity: Activity)

    companion object {
        // Two factories, one taking the manager and one only its id; both build an AppOpenAdImpl.
        @JvmStatic
        fun create(manager: MediationManager): CASAppOpen = AppOpenAdImpl(manager)

        @JvmStatic
        fun create(managerId: String): CASAppOpen = AppOpenAdImpl(managerId)
    }
}

/** Load results of an app-open ad. */
interface LoadAdCallback {
    fun onAdLoaded()

    /**
     * A failure carries an AdError, unlike AdLoadCallback's message string.
     */
    fun onAdFailedToLoad(error: AdError)
}
