/*
 * Keeps the views added to it inside an inner FrameLayout that receives the XML attributes, while
 * the outer layout is built without them. The inner frame becomes the first direct child, so later
 * addView calls are redirected into it. insertContainer can instead wrap the inner frame in a
 * caller-supplied ViewGroup. removeView and removeAllViews act on the inner frame, and
 * removeAllViews puts it back as a direct child if it was wrapped.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.internal.requireNoParent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContent
import java.lang.ref.WeakReference

/**
 * Frame layout which hosts the Native Ad views inside an inner container.
 */
abstract class NativeAdContainer(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, null, 0) {

    /**
     * Takes the attributes and styles, so styled attributes apply to this inner frame rather than
     * the outer view.
     */
    private val container = FrameLayout(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Held weakly, so this view does not keep the content alive.
     */
    internal var pendingAd: WeakReference<NativeAdContent>? = null

    init {
        super.addView(container)
    }

    final override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // Only the first child or the inner frame itself goes directly into this layout;
        // everything else goes into the inner frame.
        if (super.getChildCount() == 0 || child == container) {
            super.addView(child, index, params)
        } else container.addView(child, index, params)
    }

    internal fun insertContainer(container: ViewGroup) {
        requireNoParent(container)
        // prepareContainer empties this view first, so the wrapper becomes its only child, with
        // the inner frame filling it at MATCH_PARENT (-1) size.
        container.addView(prepareContainer(), -1, ViewGroup.LayoutParams(-1, -1))
        super.addView(container, -1, generateDefaultLayoutParams())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CASHandler.main(2000) { isSelected = true }
    }

    internal fun prepareContainer(): ViewGroup {
        setOnClickListener(null)
        // super.removeAllViews bypasses the override, so the inner frame keeps its own children.
        super.removeAllViews()
        requireNoParent(container)
        return container
    }

    final override fun removeAllViews() {
        setOnClickListener(null)
        container.removeAllViews()
        // If the inner frame is wrapped, the wrapper is removed and the inner frame is added back
        // as a direct child through addView.
        if (indexOfChild(container) < 0) {
            super.removeAllViews()
            requireNoParent(container)
            addView(container, -1, generateDefaultLayoutParams())
        }
    }

    final override fun removeView(view: View) {
        if (view != container) {
            container.removeView(view)
            return
        }

        val viewParent = view.parent as? ViewGroup
        if (viewParent == null) return
        // If the inner frame sits in a wrapper, the frame leaves the wrapper and the wrapper
        // leaves this view.
        if (viewParent == this) {
            super.removeView(view)
        } else {
            viewParent.removeView(view)
            super.removeView(viewParent)
        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        // WRAP_CONTENT in either dimension is logged with a stack trace, but the params are still
        // applied.
        if (params != null &&
            (params.height == ViewGroup.LayoutParams.WRAP_CONTENT ||
                    params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
        ) {
            val e = Error()
            Log.e(
                "CAS.AI",
                "Native View does not support LayoutParams.WRAP_CONTENT size.: " + e.javaClass.name,
                e
            )
        }
        super.setLayoutParams(params)
    }
}
