package com.cleversolutions.internal

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.requireNoParent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import java.net.URL

/**
 * Fills views with an ad's texts and images; images from an address are downloaded on the
 * worker thread.
 */
object ImageLoader {
    /** Puts the ad's assets in the native view's fields; a field without its asset is hidden. */
    fun fillNativeView(view: CASNativeView, ad: NativeAdContent, size: AdSize?) {
        setText(view.headlineView, ad.headline)
        setText(view.bodyView, ad.body)
        setText(view.callToActionView, ad.callToAction)
        setText(view.advertiserView, ad.advertiser)
        setText(view.priceView, ad.price)
        setText(view.storeView, ad.store)
        view.iconView?.let { iconView ->
            val icon = ad.icon
            val uri = ad.iconUri
            when {
                // A drawable wins over the address, and then there is no download.
                icon != null -> iconView.setImageDrawable(icon)
                uri != null -> loadImage(uri, iconView)
            }
            // Hidden only when the ad has neither a drawable nor an address; a failed download
            // leaves it visible and empty.
            iconView.visibility = if (icon == null && uri == null) View.GONE else View.VISIBLE
        }
        // The media needs a medium rectangle's height
        val media = ad.mediaView
        val container = view.mediaView as? ViewGroup
        if (container != null) {
            // Cleared first, so a view reused for another ad never keeps the former media.
            container.removeAllViews()
            // 250 is MEDIUM_RECTANGLE's height; smaller sizes, or no size, hide the media.
            if (media != null && size != null && size.getHeight() >= 250) {
                // addView throws if the media still has a parent.
                requireNoParent(media)
                container.addView(media)
                container.visibility = View.VISIBLE
            } else {
                container.visibility = View.GONE
            }
        }
    }

    private fun setText(view: TextView?, text: String?) {
        view ?: return
        view.text = text
        // Empty text hides the field just as null does.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Downloads the image at [url] and shows it in [target]; a failure leaves it empty. */
    fun loadImage(url: String, target: ImageView) {
        CASHandler.post {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            // Decodes on the worker thread and sets the bitmap on the main thread, where views may
            // be touched.
            if (bitmap != null) CASHandler.main { target.setImageBitmap(bitmap) }
        }
    }
}
