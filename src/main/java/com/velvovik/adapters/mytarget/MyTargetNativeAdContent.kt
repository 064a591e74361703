/*
 * Adapts a myTarget NativePromoBanner to the mediation native content model. At construction it
 * copies the text, rating, store or advertiser, icon, image and label into the base fields. It
 * builds the media view and the AdChoices view on request. trackView registers the native view,
 * with the media view as clickable, on the myTarget NativeAd. After destroy, the ad is
 * unregistered and dropped, so trackView throws and no AdChoices view is made.
 */
package com.velvovik.adapters.mytarget

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView
import com.my.target.nativeads.NativeAd
import com.my.target.nativeads.banners.NativePromoBanner
import com.my.target.nativeads.factories.NativeViewsFactory
import com.my.target.nativeads.views.MediaAdView

internal class MyTargetNativeAdContent(
    nativeAd: NativeAd,
    ad: NativePromoBanner,
    context: Context
) : MediationNativeAdContent() {

    /**
     * Created once, reused on later calls, and added to the clickable views in trackView.
     */
    private var mediaView: MediaAdView? = null
    /**
     * Nullable so destroy can release the ad.
     */
    private var nativeAd: NativeAd? = nativeAd

    init {
        headline = ad.title
        body = ad.description

        callToAction = ad.ctaText
        hasVideoContent = ad.hasVideo()

        mediaContentHeightRequired = 0

        // Store ads get rating and votes only when positive, and a store name: "Google Play" for
        // play.google.com, otherwise the raw domain. Other ads use the domain as the advertiser.
        if (ad.navigationType == "store") {
            if (ad.rating > 0f) {
                starRating = ad.rating.toDouble()
            }
            if (ad.votes > 0) {
                reviewCount = ad.votes
            }
            store = if ("play.google.com" == ad.domain) {
                "Google Play"
            } else ad.domain
        } else {
            advertiser = ad.domain
        }

        ad.icon?.let {
            // Without a loaded bitmap the drawable is null, but the URI is still set.
            icon = it.bitmap?.let { bmp -> BitmapDrawable(context.resources, bmp) }
            iconUri = Uri.parse(it.url)
        }

        ad.image?.let {
            mediaImage = it.bitmap?.let { bmp -> BitmapDrawable(context.resources, bmp) }
            mediaImageUri = Uri.parse(it.url)
        }

        // The disclaimer wins; age restrictions are used only when it is null.
        adLabel = ad.disclaimer ?: ad.ageRestrictions
    }

    override fun createMediaContentView(context: Context): View {
        var view = mediaView
        if (view == null) {
            view = NativeViewsFactory.getMediaAdView(context)
            mediaView = view
            // The aspect ratio is updated only when the view reports a positive one, and only on
            // first creation.
            if (view.mediaAspectRatio > 0f) {
                mediaContentAspectRatio = view.mediaAspectRatio
            }
        }
        return view
    }

    override fun createAdChoicesContentView(context: Context): View? {
        return nativeAd?.run {
            banner?.let { banner ->
                if (banner.hasAdChoices()) ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER

                    banner.adChoicesIcon?.let { image ->
                        image.bitmap?.let(this::setImageBitmap)
                        if (image.width > 0) {
                            layoutParams = ViewGroup.LayoutParams(image.width, image.height)
                        }
                    }

                    setOnClickListener {
                        // A click is handed to the NativeAd's own AdChoices handling.
                        handleAdChoicesClick(it.context)
                    }
                } else null
            }
        }
    }

    override fun trackView(nativeView: CASNativeView) {
        val ad = nativeAd ?: throw UnsupportedOperationException()
        val list = nativeView.clickableViews
        // The media view is appended to the list from the native view before registering, so it
        // also takes clicks.
        mediaView?.let(list::add)
        ad.registerView(nativeView, list, mediaView)
    }

    override fun destroy() {
        nativeAd?.unregisterView()
        nativeAd = null
        mediaView = null
    }
}
