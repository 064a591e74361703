/*
 * Draws a promo banner as a horizontal row: an icon sized to the banner's height, then the app
 * name on a translucent strip. The row's background is a dark blue fill or the promo image. bind
 * can be called again with new content, clear detaches the view and removes its click handling,
 * and resume restarts the name's scrolling.
 */
package com.velvovik.adapters.promo.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdSize

/** The promo banner: the app's icon and name on its promo image; a click opens the app. */
class BannerView(context: Context) : LinearLayout(context) {
    private val iconView = ImageView(context)
    private val nameView = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F))
        nameView.setTextColor(Color.WHITE)
        // Readable on any promo image
        nameView.setBackgroundColor(Color.argb(0xB0, 0, 0, 0))
        nameView.setPadding(8, 4, 8, 4)
        nameView.textSize = 18f
        nameView.setSingleLine()
        // A marquee scrolls only while the TextView is selected, and resume sets that state.
        nameView.ellipsize = TextUtils.TruncateAt.MARQUEE
        addView(nameView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(appName: String, icon: Bitmap?, background: Bitmap?, size: AdSize, listener: OnClickListener) {
        // The icon is a square whose side is the banner height in pixels: for example, 50 dp at
        // density 3 gives 150 px.
        val side = size.heightPixels(context)
        // The icon is added once, at index 0 ahead of the name, so later binds reuse the same view
        // with the size from the first bind.
        if (iconView.parent == null) addView(iconView, 0, LayoutParams(side, side))
        iconView.setImageBitmap(icon)
        nameView.text = appName
        // A null background keeps whatever background was set before, which at first is the solid
        // color.
        if (background != null) setBackground(BitmapDrawable(resources, background))
        setOnClickListener(listener)
    }

    fun clear() {
        setOnClickListener(null)
        // Only the click handler and the icon are cleared; the name and background stay until the
        // next bind.
        iconView.setImageDrawable(null)
        (parent as? android.view.ViewGroup)?.removeView(this)
    }

    /** Runs the name's marquee again. */
    fun resume() {
        // Selection follows visibility, so a hidden banner does not scroll its name.
        nameView.isSelected = visibility == View.VISIBLE
    }
}
