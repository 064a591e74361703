/*
 * Renders a fixed native ad into a CASNativeView whose asset views are plain widgets and then
 * checks each of them. Texts are copied, the icon drawable is set, an advertiser the ad lacks
 * hides its view, and the ad's media view is added into the media container. Rendering at banner
 * size hides the media container instead and adds nothing to it.
 */
package com.velvovik.sdk.nativead

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CASNativeViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val media = View(context)
    private val icon = ColorDrawable(0xFF3366CC.toInt())
    /**
     * Advertiser keeps the base class's value, which the test expects to hide that view.
     */
    private val ad = object : NativeAdContent() {
        override val headline = "Headline"
        override val body = "Body text"
        override val callToAction = "Install"
        override val icon = this@CASNativeViewTest.icon
        override val mediaView = media
    }

    /**
     * Builds a fresh view on every call so the two renders share no children, since the shared
     * media View can have only one parent.
     */
    private fun nativeView() = CASNativeView(context).apply {
        headlineView = TextView(context)
        bodyView = TextView(context)
        callToActionView = TextView(context)
        advertiserView = TextView(context)
        iconView = ImageView(context)
        mediaView = FrameLayout(context)
    }

    @Test
    fun rendersTheAdsAssets() {
        val view = nativeView()
        view.renderAd(ad, AdSize.MEDIUM_RECTANGLE)
        assertEquals("Headline", view.headlineView!!.text)
        assertEquals("Body text", view.bodyView!!.text)
        assertEquals("Install", view.callToActionView!!.text)
        assertSame(icon, view.iconView!!.drawable)
        // No advertiser in the ad: its field is hidden
        assertEquals(View.GONE, view.advertiserView!!.visibility)
        assertSame(media, (view.mediaView as FrameLayout).getChildAt(0))

        // A banner's height has no room for the media
        val small = nativeView()
        small.renderAd(ad, AdSize.BANNER)
        assertEquals(View.GONE, small.mediaView!!.visibility)
        assertEquals(0, (small.mediaView as FrameLayout).childCount)
    }
}
