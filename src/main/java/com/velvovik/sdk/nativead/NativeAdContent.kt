package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.view.View

/**
 * A native ad's assets, put in a [CASNativeView]'s fields.
 */
abstract class NativeAdContent {
    /**
     * Every asset is null by default; a network's subclass overrides only the assets it has.
     */
    open val headline: String? get() = null
    open val body: String? get() = null
    open val callToAction: String? get() = null
    open val advertiser: String? get() = null
    open val price: String? get() = null
    open val store: String? get() = null

    /** The icon itself, or its address ([iconUri]). */
    open val icon: Drawable? get() = null
    /**
     * Used when there is no icon drawable.
     */
    open val iconUri: String? get() = null

    /** The network's view of the ad's image or video. */
    open val mediaView: View? get() = null
}
