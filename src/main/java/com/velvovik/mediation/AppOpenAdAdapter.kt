package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.LoadAdCallback

/**
 * A network's app-open ad of one placement.
 */
interface AppOpenAdAdapter {
    fun isAdAvailable(): Boolean

    fun loadAd(context: Context, preload: Boolean, callback: LoadAdCallback?)

    /** Shows the loaded ad; its events and revenue go to [callback]. */
    fun show(activity: Activity, callback: AdPaidCallback, immersiveMode: Boolean)
}
