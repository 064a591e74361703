/*
 * Serves as a container for one native ad. It holds optional references to the views that show
 * each part of the ad, and the caller sets them. Both render methods pass this container to
 * ImageLoader.fillNativeView; renderAd passes a size and setNativeAd passes none. After each
 * attach to a window, the view marks itself selected after a delay on the main handler.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.impl.NativeAdContainer
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.internal.ImageLoader

class CASNativeView(context: Context) : NativeAdContainer(context, null, 0, 0) {

    /**
     * Each of these view references is null until the caller assigns it.
     */
    var mainView: ViewGroup? = null

    var headlineView: TextView? = null

    var bodyView: TextView? = null

    var callToActionView: TextView? = null

    var iconView: ImageView? = null

    var priceView: TextView? = null

    var starRatingView: View? = null

    var advertiserView: TextView? = null

    var storeView: TextView? = null

    var mediaView: View? = null

    /**
     * Passing the size is the only difference from setNativeAd.
     */
    fun renderAd(ad: NativeAdContent, size: AdSize) {
        ImageLoader.fillNativeView(this, ad, size)
    }

    /** Shows the ad in the fields without a size (no media view). */
    fun setNativeAd(ad: NativeAdContent) {
        ImageLoader.fillNativeView(this, ad, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val thisNative = this
        // Runs 2000 ms later on the main handler. Every attach schedules another call.
        CASHandler.main(2000L) {
            Companion.selectSelf(thisNative)
        }
    }

    companion object {
        private fun selectSelf(view: CASNativeView) {
            view.isSelected = true
        }
    }

}
